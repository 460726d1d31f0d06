/*
 * Runs the client side of a framed, encrypted trade protocol. Request methods build a RecordTable
 * or RecordTable2 body, encrypt it with cryptKey (the 144/20 and 144/21 handshake frames are not
 * encrypted), put a 16-byte header in front and pass it to the delegate that setAddresses obtains.
 * NetSendThread gathers incoming bytes and calls parseResponse over and over; each call checks,
 * decrypts and unzips one frame and hands it, by main and child type, to a handle method. Handlers
 * leave their decoded table or text in result and set responseReady, and the thread then posts
 * messageId, child type, main type and result both to the Android Handler and over EventBus. The
 * session key comes from the [146,0] reply, and sessionId is taken from the first reply and
 * checked against every later one. Multi-packet replies are assembled across calls in
 * pendingPacket, pendingMessage or configStream, so their frames must be parsed in order.
 */
package com.sellalia.common.protocol;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.MessageEvent;
import com.sellalia.common.bean.BankTransferBean;
import com.sellalia.common.bean.ContractItem;
import com.sellalia.common.bean.GroupDepositBean;
import com.sellalia.common.bean.ParamItem;
import com.sellalia.common.bean.QueryResultBean;
import com.sellalia.common.bean.RecordItem;
import com.sellalia.common.bean.SimpleItem;
import com.sellalia.common.bean.OrderRequest;
import com.sellalia.common.bean.ConditionItem;
import com.sellalia.common.bean.TradeParamBean;
import com.sellalia.common.bean.TradeRecord;
import com.sellalia.common.bean.TypeItem;
import com.sellalia.common.bean.TextItem;
import com.sellalia.common.bean.PairItem;
import com.sellalia.common.bean.EntrustInfo;
import com.sellalia.common.bean.ContractDetail;
import com.sellalia.common.bean.CountItem;
import com.sellalia.common.bean.AccountRequest;
import com.sellalia.common.bean.StockItem;
import com.sellalia.common.bean.TradeRecordBase;
import com.sellalia.common.bean.NameCodeItem;
import com.sellalia.common.bean.LoginRequest;
import com.sellalia.common.bean.QueryFlagItem;
import com.sellalia.common.bean.DetailItem;
import com.sellalia.common.connection.ConnectionManager;
import com.sellalia.common.net.frame.MessageListener;
import com.sellalia.login.QqReloginManager;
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

public class TradeConnection implements MessageListener {
    private static final String LOG_TAG = "x";

    /**
     * Number of entries that setAddresses has written to orderedAddresses in its current call.
     * Both address arrays have 10 slots, so it never goes above 10.
     */
    private int addressCount;
    private String[] addressList;
    private int addressListSize;
    /**
     * Receives reply messages and 0xCC disconnect notices from NetSendThread. It is only stored
     * when no delegate exists yet.
     */
    private Handler handler;
    private Timer heartbeatTimer;
    private QlMobileApp app;
    public NetSendThread sendThread;
    /**
     * messageId, mainType, subType and result hold the outcome of the frame that parseResponse
     * handled last. The receive loop reads them right after the call returns. messageId is 100 for
     * a normal reply and 102 for a server error frame.
     */
    private int messageId;
    private int mainType;
    private int subType;
    private Object result;
    /**
     * The receive loop clears this before each parse, and handlers set it once result is complete.
     * A frame that leaves it false is consumed without being posted anywhere.
     */
    private boolean responseReady;
    /**
     * Nothing in this class assigns it after this line, so it stays 0.
     */
    private int requestChildId = 0;
    /**
     * Maps child type to request code. Every sender sets requestCode to childType just before the
     * put, so each entry pairs a child type with itself.
     */
    public Map<Integer, Integer> requestCodeMap;
    /**
     * Stays 0 until parseResponse takes the session id from the first accepted reply.
     * closeConnection sets it back to 0, so the next link takes on a fresh id.
     */
    public int sessionId;
    public int requestCode;
    public int requestMainType;
    public int requestSubType;
    public LzwDecoder decompressor;
    /**
     * 17 bytes: 16 bytes of key that deriveKey fills, plus byte 16, which loginTrade and
     * handleLoginResponse set to zero.
     */
    public byte[] cryptKey;
    private boolean hasError = false;
    private boolean stopped = false;
    private String[] orderedAddresses;
    private MessageListener delegate;
    private int reconnectCount = 0;
    /**
     * One direct buffer that NetSendThread uses in turn for writing queued bytes and for reading
     * from the channel. Its 9100 bytes match the largest body that parseResponse accepts.
     */
    private ByteBuffer byteBuffer;
    /**
     * A RecordTable2 built up over successive frames whose header has unused == 1.
     * handleMultiPacketD releases it once its record count reaches the expected total.
     */
    private RecordTable2 pendingMessage = null;
    /**
     * The RecordTable that handleMultiPacket and handleMultiPacketB build from the packets of one
     * multi-packet reply. It is set to null once the last packet has been handled.
     */
    private RecordTable pendingPacket;
    /**
     * Collects the parts of a multi-packet config file, starting from packet 0.
     */
    private ByteArrayOutputStream configStream;
    // Whether the link took loginTrade's [146,0]; a link still connecting refuses it.
    public boolean handshakeSent;

    /**
     * Orders up to ten non-empty addresses, putting those whose first character is a digit first
     * and the rest after; each group keeps its input order. It then opens the link through
     * ConnectionManager and keeps the returned listener as delegate. Example: {"ab", "1c", null,
     * "2d"} with count 4 gives 1c, 2d, ab and addressCount 3. This must run before any send,
     * because sendBytes goes through delegate.
     */
    public void setAddresses(String[] addrs, int count) {
        String[] orderedAddresses;
        int slot;
        this.addressCount = 0;
        for (int i = 0; i < count; i++) {
            String addr = addrs[i];
            if (addr != null && addr.length() >= 1) {
                char firstChar = addr.charAt(0);
                // Once ten slots are filled, any further addresses are dropped without notice.
                if (firstChar >= '0' && firstChar <= '9' && this.addressCount < this.orderedAddresses.length) {
                    orderedAddresses = this.orderedAddresses;
                    slot = this.addressCount;
                    this.addressCount = slot + 1;
                    orderedAddresses[slot] = addr;
                }
            }
        }
        // The second pass takes only the entries whose first character is not a digit, so they
        // come after every digit-led address.
        for (int i = 0; i < count; i++) {
            String addr = addrs[i];
            if (addr != null && addr.length() >= 1) {
                char firstChar = addr.charAt(0);
                if ((firstChar < '0' || firstChar > '9') && this.addressCount < this.orderedAddresses.length) {
                    orderedAddresses = this.orderedAddresses;
                    slot = this.addressCount;
                    this.addressCount = slot + 1;
                    orderedAddresses[slot] = addr;
                }
            }
        }
        // Copies the ordered entries into the front of addressList. Slots past addressCount are
        // left as they were.
        for (int i = 0; i < this.addressCount; i++) {
            this.addressList[i] = this.orderedAddresses[i];
        }
        this.addressListSize = this.addressCount;
        // 获取连接实例
        delegate = ConnectionManager.getInstance().connectQq(Arrays.asList(addressList));
    }

    /**
     * Starts the handshake by sending [146,0] with a fixed package string. The reply comes back
     * through parseResponse and re-keys cryptKey.
     */
    public void connect() {
        loginTrade("20090514.01");
    }

    /**
     * When a delegate exists, the handler goes to it and this.handler is left unchanged, so
     * getHandler and the NetSendThread posts keep the earlier one. When there is no delegate, a
     * null handler is ignored.
     */
    @Override
    public void setHandler(Handler handler) {
        if (delegate != null) {
            delegate.setHandler(handler);
        } else if (handler != null){
            this.handler = handler;
        }
    }

    @Override
    public Handler getHandler() {
        return this.handler;
    }

    /**
     * Allocates the fixed buffers that the rest of the class relies on: 10 address slots, the
     * 17-byte key and the 9100-byte transfer buffer.
     */
    public TradeConnection(QlMobileApp app) {
        this.app = app;
        requestCodeMap = new HashMap<Integer, Integer>();
        cryptKey = new byte[17];
        decompressor = new LzwDecoder();
        byteBuffer = ByteBuffer.allocateDirect(9100);
        orderedAddresses = new String[10];
        addressCount = 0;
        addressList = new String[10];
        addressListSize = 0;
    }

    /**
     * Closes client 4 in ConnectionManager. parseResponse calls it when the server reports a
     * timeout.
     */
    public synchronized void closeSession() {
        ConnectionManager.getInstance().closeClient(4);
    }

    /**
     * Asks the NetSendThread channel when a thread exists, and otherwise asks ConnectionManager
     * about client 4.
     */
    public boolean isConnected() {
        if (sendThread != null) {
            return this.sendThread.isChannelConnected();
        }
        return ConnectionManager.getInstance().isConnected(4);
    }

    /**
     * Parses at most one frame from the front of data. It returns the bytes used, 0 to stop
     * parsing for now, or a negative code that makes the receive loop close the link. Steps in
     * order: check the header, take on or check sessionId, decrypt the body in place, unzip or
     * copy it into a new 9100-byte buffer, then either record the server's error text or dispatch
     * by main and child type. Handlers report back only through result and responseReady.
     */
    protected int parseResponse(byte[] data, int len) {
        PacketHeader header = new PacketHeader();
        int headerSize = 16;
        // Fewer than 16 bytes cannot hold a header. Returning 0 makes the loop wait for more data
        // while keeping the buffered bytes.
        if (len < 16) {
            this.hasError = true;
            Logger.error("trade", "size < MC_FrameHead_LEN");
            return 0;
        }
        // checkFrame fills header. A negative result is passed back, so the loop closes the link.
        // A zero result is also returned as it is, so the loop stops and keeps the bytes.
        int checkResult = FrameChecker.checkFrame(data, len, header);
        if (checkResult < 0) {
            Logger.error("trade", "CheckData Error!!! ret = " + checkResult);
            this.hasError = true;
            return checkResult;
        }
        if (checkResult == 0) {
            this.hasError = true;
            return checkResult;
        }

        Logger.debug(LOG_TAG, ((int) header.mainType) + ";" + ((int) header.childType) + ";" + "head.Unused=" + ((int) header.unused) +";"+"head.PageID="+((int) header.pageId));
        // Frames with pageId 1 are consumed (header plus body length) with responseReady false, so
        // nothing is posted. This check comes before the session check, so such frames never set
        // sessionId.
        if (header.pageId == 1) {
            this.responseReady = false;
            return header.bodyLength + headerSize;
        }

        // The first frame accepted after connecting or after closeConnection sets the session id.
        // From then on a different id returns -10 and the link is closed.
        if (this.sessionId == 0) {
            this.sessionId = header.sessionId;
        } else if (this.sessionId != header.sessionId) {
            Logger.error("trade", "SessionID Error!!!");
            this.hasError = true;
            return -10;
        }

        if (header.packageNum > 1) {
            if (header.packageNo > 0) {
                Logger.debug("trade", "Multi-Package!");
            }
        }

        int bodyLen = header.bodyLength;
        // The body must fit inside the bytes held and within 9100. Example: len 100 with
        // bodyLength 90 gives 90 > 84, so the method returns -14, which the loop treats as a parse
        // failure.
        if (bodyLen < 0 || bodyLen > len - headerSize || bodyLen > 9100) {
            Logger.error("trade", "BodyLength Error!!! bodyLen = " + bodyLen);
            this.hasError = true;
            return -14;
        }
        int dataLen = bodyLen;
        byte[] expandBuf;
        // crypt 1 decrypts the body in place at offset 16. dataLen becomes the decrypted length,
        // which handlers receive.
        if (header.crypt == 1) {
            int expandLen;
            if (header.mainType == 144 && (header.childType == 20 || header.childType == 21)) {
                // 握手包使用固定密钥
                expandLen = CryptoUtil.crypt(data, 16, bodyLen, data, 16, bodyLen, CryptoUtil.DEFAULT_KEY);
            } else {
                // Every other encrypted frame uses the session key that handleLoginResponse set
                // last.
                expandLen = CryptoUtil.crypt(data, 16, bodyLen, data, 16, bodyLen, this.cryptKey);
            }

            if (expandLen < 0) {
                Logger.error("trade", "Decrypt Error! " + expandLen);
                this.hasError = true;
                return expandLen;
            }
            dataLen = expandLen;
        } else if (header.crypt != 0) {
            Logger.error("trade", "head.crypt not support...");
            this.hasError = true;
            return -11;
        }
        // A new buffer is made for each frame, and handlers read it from offset 0 up to dataLen.
        expandBuf = new byte[9100];
        // A zipped body is copied into zipBuf, which has 100 spare bytes, and expanded into at
        // most 9000 bytes. A result of zero or less returns -12.
        if (header.zip == 1) {
            byte[] zipBuf = new byte[(bodyLen + 100)];
            System.arraycopy(data, 16, zipBuf, 0, bodyLen);
            dataLen = this.decompressor.decompress(zipBuf, bodyLen, expandBuf, 9000);
            if (dataLen <= 0) {
                Logger.error("trade", "ExpandBuf Error!!!");
                this.hasError = true;
                return -12;
            }
        } else if (header.zip == 0) {
            System.arraycopy(data, 16, expandBuf, 0, bodyLen);
        } else {
            Logger.error("trade", "head.zip not support...");
            this.hasError = true;
            return -13;
        }

        // With errorFlag set, the body is error text. It becomes result under messageId 102, with
        // the frame's own main and child types.
        if (header.errorFlag == 1) {
            Logger.error(LOG_TAG, "head.ErrorFlag == 1 -- M: " + header.mainType + " C: " + header.childType);
            this.hasError = true;
            this.messageId = 102;

            String err = QuoteUtils.decodeString(expandBuf, 0, bodyLen);
            this.result = err;
            this.subType = header.childType;
            this.mainType = header.mainType;

            Logger.error(LOG_TAG, "错误信息：" + err);
            this.responseReady = true;

            // This text returns -1. The loop checks for a negative value before posting, so the
            // 102 message is not sent; the link is closed and 0xCC is posted instead.
            if (err.equals("发送数据失败")) {
                return -1;
            }

            //未接收到服务器响应，或接收数据超时
            if (((String) this.result).contains("接收委托服务器应答数据超时")) {
                closeSession();
                QqReloginManager.getInstance().reconnect(false);
            }

            // Any other error text, including the timeout text after its relogin, is consumed and
            // posted as a 102 message.
            return bodyLen + headerSize;
        }

        // result is reset to an empty string. A handler that does not set result therefore has ""
        // posted with its frame.
        this.result = "";
        this.messageId = 100;
        this.subType = header.childType;
        this.mainType = header.mainType;
        if (this.subType == this.requestChildId) {
            this.hasError = true;
        }

        // Every frame with unused == 1 goes to handleMultiPacketD, whatever its main and child
        // type.
        if(header.unused == 1){
            Logger.error("head.Unused");
            handleMultiPacketD(expandBuf, dataLen, header);
        }else{

        // Under 146, child types with no case of their own go to handleMultiPacketB, which sets
        // responseReady itself once complete. Under 150 and under any other main type, unlisted
        // types leave responseReady false, so the frame is consumed without being posted.
        switch (header.mainType) {
            case 146:
                switch (header.childType) {
                    // The [146,0] handshake reply replaces cryptKey. Every later frame in both
                    // directions uses the new key.
                    case 0:
                        handleLoginResponse(expandBuf, dataLen);
                        this.responseReady = true;
                        break;
                    case 1:
                        handleAccountInfo(expandBuf, dataLen);
                        this.responseReady = true;
                        break;
                    case 2:
                        handleMessage2(expandBuf, dataLen);
                        this.responseReady = true;
                        break;
                    case 17:
                        // Each config part is marked ready, and handleConfigFile never sets
                        // result, so every part is posted with result "".
                        handleConfigFile(expandBuf, dataLen, header);
                        this.responseReady = true;
                        break;
                    case 34:
                        handleMessage0122(expandBuf, dataLen);
                        this.responseReady = true;
                        break;
                    case 36:
                        handleMessage0124(expandBuf, dataLen);
                        this.responseReady = true;
                        break;
                    case 37:
                        handleMessage0125(expandBuf, dataLen);
                        this.responseReady = true;
                        break;
                    case 39:
                        handleMessage0127(expandBuf, dataLen);
                        this.responseReady = true;
                        break;
                    case 40:
                        handleMessage40(expandBuf, dataLen);
                        this.responseReady = true;
                        break;
                    case 41:
                        handleMessage41(expandBuf, dataLen);
                        this.responseReady = true;
                        break;
                    case 43:
                        handleMessage43(expandBuf, dataLen);
                        this.responseReady = true;
                        break;
                    case 44:
                        handleMessage44(expandBuf, dataLen);
                        this.responseReady = true;
                        break;
                    case 73:
                        handleMessage73(expandBuf, dataLen);
                        this.responseReady = true;
                        break;
                    // Pages 21 and 22 carry one text reply for handleMessage212. On any other page
                    // the reply is assembled as a multi-packet table.
                    case 212:
                        if (header.pageId != 21 && header.pageId != 22) {
                            handleMultiPacketB(expandBuf, dataLen, header);
                        } else {
                            handleMessage212(expandBuf, dataLen, header.pageId);
                        }
                        break;
                    // handleMessage213 sets responseReady itself.
                    case 213:
                        handleMessage213(expandBuf, dataLen);
                        break;
                    // The 243 case marks every part ready. Parts before the last are posted with
                    // result "", and the last one is posted with the assembled table.
                    case 243:
                        handleMultiPacket(expandBuf, dataLen, header);
                        this.responseReady = true;
                        break;
                    case 254:
                        handleMessage254(expandBuf, dataLen);
                        this.responseReady = true;
                        break;
                    default:
                        handleMultiPacketB(expandBuf, dataLen, header);
                        break;
                }
                break;
            case 150:
                switch (header.childType) {
                    case 121:
                        handleMessage121(expandBuf, dataLen);
                        this.responseReady = true;
                        break;
                    case 122:
                        handleMessage122(expandBuf, dataLen);
                        this.responseReady = true;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        }
        // The size consumed is the bodyLength from the header plus 16. It does not depend on how
        // large the body became after decryption or unzipping.
        return bodyLen + headerSize;
    }

    /**
     * Decodes a RecordTable2 body, moves to its first record and hands the table over as result.
     * 0127, 0125 and 0124 below do the same for child types 39, 37 and 36.
     */
    private void handleMessage0122(byte[] buffer, int bodyLen) {
        RecordTable2 table = new RecordTable2();
        table.readFrom(buffer, 0, bodyLen);
        table.first();
        this.result = table;
        Logger.error(LOG_TAG, "0122:" + this.result);
    }
    private void handleMessage0127(byte[] buffer, int bodyLen) {
        RecordTable2 table = new RecordTable2();
        table.readFrom(buffer, 0, bodyLen);
        table.first();
        this.result = table;
        Logger.error(LOG_TAG, "0127:" + this.result);
    }
    private void handleMessage0125(byte[] buffer, int bodyLen) {
        RecordTable2 table = new RecordTable2();
        table.readFrom(buffer, 0, bodyLen);
        table.first();
        this.result = table;
        Logger.error(LOG_TAG, "0125:" + this.result);
    }
    private void handleMessage0124(byte[] buffer, int bodyLen) {
        RecordTable2 table = new RecordTable2();
        table.readFrom(buffer, 0, bodyLen);
        table.first();
        this.result = table;
        Logger.error(LOG_TAG, "0124:" + this.result);
    }

    /**
     * Handles [146,73], the type that requestStatus sends. The RecordTable is positioned at its
     * first record and returned as result.
     */
    public void handleMessage73(byte[] buffer, int bodyLen) {
        RecordTable rd = new RecordTable();
        rd.unpack(buffer, 0, bodyLen);
        rd.seekFirst();

        this.result = rd;
        Logger.error(LOG_TAG, "146_73:" + this.result);
    }

    /**
     * Packet 0 starts a new table, later packets merge into it, and result is set only when
     * packageNo equals packageNum - 1. Example: with packageNum 3, packets 0 and 1 only build the
     * table, and packet 2 sets result. Field 24 of the table is logged at each step.
     */
    private void handleMultiPacket(byte[] buffer, int bodyLen, PacketHeader header) {

        if (header.packageNum > 1) {
            if (header.packageNo == 0) {
                this.pendingPacket = new RecordTable();
                this.pendingPacket.unpack(buffer, 0, bodyLen);

                String cjzl = this.pendingPacket.getString(24);
                Log.d(LOG_TAG, "response_146_243: " + cjzl);
            } else {
                this.pendingPacket.merge(buffer, 0, bodyLen);

                String cjzl = this.pendingPacket.getString(24);
                Log.d(LOG_TAG, "response_146_243: " + cjzl);
            }
            if (header.packageNo == header.packageNum - 1) {
                this.result = this.pendingPacket;

                String cjzl = this.pendingPacket.getString(24);
                Log.d(LOG_TAG, "response_146_243: " + cjzl);
                this.responseReady = true;
                this.pendingPacket = null;
            }
        } else {
            // A single-packet reply is unpacked and set as result at once. The caller sets
            // responseReady.
            this.pendingPacket = new RecordTable();
            this.pendingPacket.unpack(buffer, 0, bodyLen);

            this.result = this.pendingPacket;
            this.pendingPacket = null;
        }
    }

    /**
     * Debug dump that logs one line per row, with the value of every column joined by ", ".
     */
    private void printRecords(RecordTable rd) {
        if (rd == null) {
            return;
        }
        Logger.debug("trade", "print_MDBF");

        for (int i = 0; i < rd.size(); i++) {
            rd.getTailInt(i);

            String line = new String();

            for (int k = 0; k < rd.getColumnCount(); k++) {
                int key = rd.getColumnKey(k);
                String value = rd.getString(key);

                line = line + value + ", ";
            }
            Logger.info("trade", line);
        }
    }

    /**
     * Every request path ends here. It returns whatever delegate.sendBytes returns, and needs
     * delegate to have been set by setAddresses.
     */
    @Override
    public int sendBytes(byte[] array, int offset, int size) {
        // 交由网络管理器发送数据
        return delegate.sendBytes(array, offset, size);
    }

    /**
     * Socket loop that writes queued bytes and reads replies on one channel, using the owner's
     * byteBuffer for both. Any write, read or parse failure closes the channel, posts 0xCC to the
     * handler and EventBus, and ends the thread. run uses channel, owner, sendBuffer and
     * recvBuffer without checks, so they must be set before the thread starts.
     */
    public class NetSendThread extends Thread {
        TradeConnection owner;

        private SocketChannel channel;

        private boolean running;
        private byte[] sendBuffer;
        private int sendLength;
        private byte[] recvBuffer;
        private int recvLength;
        /**
         * The last reply Message handed to the owner's handler.
         */
        private Message pendingMessage;

        public synchronized boolean isChannelConnected() {
            if ((this.channel == null) || (!this.channel.isConnected())) {
                return false;
            }
            return true;
        }

        /**
         * Stops the loop and resets sessionId and requestCode, so the next link takes on a fresh
         * session id. It then drops queued and received bytes and closes the channel. Finally it
         * sleeps 300 ms on the calling thread, which is often the run thread itself, and counts
         * the attempt in reconnectCount.
         */
        public synchronized void closeConnection() {
            Logger.debug(LOG_TAG, "NetSendThread--->closeNetThread");
            Logger.debug(LOG_TAG, "NetSendThread--->recount:" + owner.reconnectCount);
            this.running = false;
            owner.sessionId = 0;
            owner.requestCode = 0;
            if (this.channel != null) {
                this.running = false;
                this.sendLength = 0;
                this.recvLength = 0;
                owner.byteBuffer.clear();
                try {
                    this.channel.close();
                } catch (IOException e) {
                    Logger.error(e.toString());
                }
                this.channel = null;
            }

            try {
                Thread.sleep(300L);
                owner.reconnectCount++;
                if ((owner.reconnectCount == 1) && (owner.reconnectCount == 3)) {
                    owner.reconnectCount = 0;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Appends under the thread's lock and returns the new queued length. It returns -1 when
         * size would not fit, and copies nothing in that case. Example: with 10 bytes queued in a
         * 2048-byte buffer, adding 2040 gives 2050 > 2048, so it fails.
         */
        public int addSendData(byte[] buf, int offset, int size) {
            if (this.sendLength + size > this.sendBuffer.length) {
                Logger.error("trade", "addSendData->buffer is not enough!");
                return -1;
            }

            synchronized (this) {
                System.arraycopy(buf, offset, this.sendBuffer, this.sendLength, size);
                this.sendLength += size;
            }

            return this.sendLength;
        }

        @Override
        public void run() {
            // Each pass first writes anything queued, then makes one read and parses every
            // complete frame now buffered. The pass sleeps only when it neither sent nor read
            // anything.
            while (this.running) {
                // 本轮无数据收发时休眠
                boolean idle = true;

                if (this.channel != null) {
                    boolean sendReady = true;
                    int readsize;
                    // The queued bytes are copied into byteBuffer under the lock, so addSendData
                    // cannot change them midway.
                    if (this.sendLength > 0) {
                        synchronized (this) {
                            owner.byteBuffer.clear();
                            owner.byteBuffer.put(this.sendBuffer, 0, this.sendLength);
                            owner.byteBuffer.flip();
                        }
                        synchronized (this) {
                            try {
                                // One write call may send only part of the buffer, so it repeats
                                // until nothing remains.
                                while (owner.byteBuffer.hasRemaining()) {
                                    this.channel.write(owner.byteBuffer);
                                }
                            } catch (Exception e) {
                                Logger.error(e.toString());
                                Logger.error(LOG_TAG, "send data IOException...");
                                closeConnection();
                                if (owner.handler != null) {
                                    Message msg = owner.handler.obtainMessage(0xCC, 0, 0, 0);
                                    owner.handler.sendMessage(msg);
                                }
                                owner.postEvent(0xCC, 0, 0, 0);
                                return;
                            }
                            // sendLength is reset only after a successful write. On a write
                            // exception the channel is closed and a 0xCC notice is sent.
                            this.sendLength = 0;
                        }
                        // sendReady false marks this pass as active, so it will not sleep even if
                        // the read returns nothing.
                        sendReady = false;
                    }
                    try {
                        synchronized (this) {
                            // byteBuffer still holds the bytes just sent. Clearing it lets the
                            // read start at position 0.
                            owner.byteBuffer.clear();
                            try {
                                readsize = this.channel.read(owner.byteBuffer);
                            } catch (Exception e) {
                                Logger.error(e.toString());
                                closeConnection();
                                if (owner.handler != null) {
                                    Message msg = owner.handler.obtainMessage(0xCC, 0, 0, 0);
                                    owner.handler.sendMessage(msg);
                                }
                                owner.postEvent(0xCC, 0, 0, 0);
                                return;
                            }

                            owner.byteBuffer.flip();
                        }
                        // End of stream closes the connection and sends a 0xCC notice.
                        if (readsize < 0) {
                            Logger.error(LOG_TAG, "mMsgId=" + owner.messageId + ";mMianType=" + owner.mainType + ";mChildType=" + owner.subType + ";mRequestChildID=" + owner.requestChildId + "readsize:" + readsize);
                            closeConnection();
                            if (owner.handler != null) {
                                Message msg = owner.handler.obtainMessage(0xCC, 0, 0, 0);
                                owner.handler.sendMessage(msg);
                            }
                            owner.postEvent(0xCC, 0, 0, 0);
                            return;
                        } else if (readsize > 0) {
                            sendReady = false;

                            // If the new bytes would go past recvBuffer, the link is closed rather
                            // than dropping part of a frame.
                            if ((this.recvLength + readsize) > this.recvBuffer.length) {
                                closeConnection();
                                if (owner.handler != null) {
                                    Message msg = owner.handler.obtainMessage(0xCC, 0, 0, 0);
                                    owner.handler.sendMessage(msg);
                                }
                                owner.postEvent(0xCC, 0, 0, 0);
                                return;
                            }
                            owner.byteBuffer.get(this.recvBuffer, this.recvLength, readsize);
                            this.recvLength += readsize;

                            boolean parseFailed = false;
                            // Parses frames one after another from the front of recvBuffer.
                            // Example: with 150 bytes buffered and a first frame of 90, the
                            // remaining 60 move to the front and parsing goes on; if the next call
                            // returns 0, those 60 wait for the next read.
                            while (this.running) {
                                // Reset before each frame, so only frames whose handler completes
                                // a result get posted.
                                owner.responseReady = false;

                                int parseSize = owner.parseResponse(this.recvBuffer, this.recvLength);
                                if (parseSize < 0) {
                                    Logger.error(LOG_TAG, "解析数据错误");
                                    parseFailed = true;
                                    break;
                                }
                                // A return of 0 means the frame is not parseable yet. The bytes
                                // stay in recvBuffer for the next read.
                                if (parseSize <= 0) {
                                    break;
                                }
                                // A finished reply goes out twice: as a Handler message when a
                                // handler exists, and always as an EventBus event.
                                if ((owner.responseReady) && (owner.handler != null)) {
                                    this.pendingMessage = owner.handler.obtainMessage(owner.messageId, owner.subType, owner.mainType, owner.result);
                                    owner.handler.sendMessage(pendingMessage);
                                }
                                if (owner.responseReady) {
                                    owner.postEvent(owner.messageId, owner.subType, owner.mainType, owner.result);
                                }
                                int remaining = this.recvLength - parseSize;
                                if (remaining > 0) {
                                    System.arraycopy(this.recvBuffer, parseSize, this.recvBuffer, 0, remaining);
                                    this.recvLength = remaining;
                                } else {
                                    this.recvLength = 0;
                                    break;
                                }
                            }
                            if (parseFailed) {
                                Logger.error(LOG_TAG, "网络连接断开--->[" + owner.mainType + "," + owner.subType + "]");
                                closeConnection();
                                if (owner.handler != null) {
                                    Message msg = owner.handler.obtainMessage(0xCC, 0, 0, 0);
                                    owner.handler.sendMessage(msg);
                                }
                                owner.postEvent(0xCC, 0, 0, 0);
                                return;
                            }
                            idle = false;
                        } else {
                            idle = sendReady;
                        }
                    } catch (Exception e) {
                        Logger.error(e.toString());
                        Logger.error(LOG_TAG, "recieve: " + e.getMessage());
                        closeConnection();
                        if (owner.handler != null) {
                            Message msg = owner.handler.obtainMessage(0xCC, 0, 0, 0);
                            owner.handler.sendMessage(msg);
                        }
                        owner.postEvent(0xCC, 0, 0, 0);
                        idle = sendReady;
                    }
                }
                // A 50 ms pause on idle passes keeps the loop from spinning on an empty channel.
                if (idle) {
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Sends nothing and returns 0 unless the trade login flag and mTradeqqNet are set; it also
     * returns 0 if an exception is thrown. The body holds the account id in field 1 and the trade
     * password in field 2, is encrypted with the session key and is framed as [146,217], with 1 in
     * the slot other senders use for msgId. Unlike handleMdbf, it leaves requestCode and
     * requestCodeMap untouched.
     */
    public int sendHeartbeat() {
        if (app.isTradeLogin) {
            if (app != null && app.mTradeqqNet != null) {
                try {
                    RecordTable rd = new RecordTable();
                    rd.putString(1, app.qqAccountInfo.basicInfo.accountId);
                    rd.putString(2, app.qqAccountInfo.basicInfo.tradePassword);

                    int bodyLen = 2048;
                    byte[] SendBuf = new byte[bodyLen];
                    bodyLen = rd.pack(0, 1, SendBuf, 16, SendBuf.length - 16);

                    if (bodyLen >= 0) {
                        int ret = CryptoUtil.crypt(SendBuf, 16, bodyLen, SendBuf, 16, SendBuf.length - 16, cryptKey);
                        bodyLen = ret;
                    }
                    int fullLen = FrameChecker.buildFrame(146, 217, 1, sessionId, 217, SendBuf, 0, bodyLen + 16, 1);

                    Logger.debug(LOG_TAG,"SendHeartRequest-->MainType: 146 ChildType:"+217);
                    return this.sendBytes(SendBuf, 0, fullLen);
                } catch (Exception e) {
                    Logger.error(LOG_TAG, e.toString());
                }
            }
        }
        return 0;
    }

    /**
     * Runs sendHeartbeat on a Timer thread every 10 seconds, starting after a 10-second delay. The
     * field keeps only the newest timer, so call stopHeartbeat before starting again.
     */
    public void startHeartbeat() {
        heartbeatTimer = new Timer();
        heartbeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendHeartbeat();
            }
        }, 1000 * 10, 1000 * 10);
    }

    /**
     * Cancels the timer so no further heartbeats run, and clears the reference so a later start
     * begins from scratch.
     */
    public void stopHeartbeat() {
        if(heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
    }

    /**
     * Sender for RecordTable2 bodies with msgId 0. It writes every record after a 16-byte gap left
     * for the header, which leaves 2032 bytes of body space. Unless the frame is a 144/20 or
     * 144/21 handshake, the body is encrypted in place with cryptKey. The frame is then built
     * around it and sent. Returns the sendBytes result.
     */
    @Override
    public int handlePacket(int mainType, int childType, RecordTable2 body) {
        byte[] sendBuf = new byte[2048];
        int len = body.writeTo(0, body.size(), sendBuf, 16, sendBuf.length - 16);
        this.requestCode = childType;
        if ((mainType == 144) && ((childType == 20) || (childType == 21))) {
            Logger.info(LOG_TAG, "maintype==144 && (subtype==20 || subtype==21)");
            if (len >= 0) {
                len = FrameChecker.buildFrame(mainType, childType, 0, this.sessionId, this.requestCode, sendBuf, 0, len + 16, 1);
            }
        } else {
            if (len >= 0) {
                len = CryptoUtil.crypt(sendBuf, 16, len, sendBuf, 16, sendBuf.length - 16, this.cryptKey);
            }
            Logger.info(LOG_TAG, "AddRequest--->mRequestCode = " + this.requestCode);
            this.requestCodeMap.put(childType, this.requestCode);
            len = FrameChecker.buildFrame(mainType, childType, 0, this.sessionId, this.requestCode, sendBuf, 0, len + 16, 1);
        }
        return this.sendBytes(sendBuf, 0, len);
    }

    /**
     * Same as handlePacket, but the caller's msgId goes into the frame header.
     */
    public int sendRequestWithId(int mainType, int childType, RecordTable2 body, int msgId) {
        byte[] sendBuf = new byte[2048];
        int len = body.writeTo(0, body.size(), sendBuf, 16, sendBuf.length - 16);
        this.requestCode = childType;
        if ((mainType == 144) && ((childType == 20) || (childType == 21))) {
            Logger.info(LOG_TAG, "maintype==144 && (subtype==20 || subtype==21)");
            if (len >= 0) {
                len = FrameChecker.buildFrame(mainType, childType, msgId, this.sessionId, this.requestCode, sendBuf, 0, len + 16, 1);
            }
        } else {
            if (len >= 0) {
                len = CryptoUtil.crypt(sendBuf, 16, len, sendBuf, 16, sendBuf.length - 16, this.cryptKey);
            }
            Logger.info(LOG_TAG, "AddRequest--->mRequestCode = " + this.requestCode);

            this.requestCodeMap.put(childType, this.requestCode);
            len = FrameChecker.buildFrame(mainType, childType, msgId, this.sessionId, this.requestCode, sendBuf, 0, len + 16, 1);
        }
        return this.sendBytes(sendBuf, 0, len);
    }

    /**
     * Same as sendRequestWithId for RecordTable bodies, which are packed rather than written. It
     * also records the request's main and child type in requestMainType and requestSubType.
     */
    public int sendRequestRawWithId(int mainType, int childType, RecordTable body, int msgId) {
        byte[] sendBuf = new byte[2048];
        int len = body.pack(0, 1, sendBuf, 16, sendBuf.length - 16);
        this.requestCode = childType;
        if ((mainType == 144) && ((childType == 20) || (childType == 21))) {
            Logger.info(LOG_TAG, "maintype==144 && (subtype==20 || subtype==21)");
            if (len >= 0) {
                len = FrameChecker.buildFrame(mainType, childType, msgId, this.sessionId, this.requestCode, sendBuf, 0, len + 16, 1);
            }
        } else {
            if (len >= 0) {
                len = CryptoUtil.crypt(sendBuf, 16, len, sendBuf, 16, sendBuf.length - 16, this.cryptKey);
            }
            Logger.info(LOG_TAG, "AddRequest--->mRequestCode = " + this.requestCode);

            this.requestCodeMap.put(childType, this.requestCode);
            len = FrameChecker.buildFrame(mainType, childType, msgId, this.sessionId, this.requestCode, sendBuf, 0, len + 16, 1);
        }
        this.requestMainType = mainType;
        this.requestSubType = childType;
        return this.sendBytes(sendBuf, 0, len);
    }

    /**
     * Main send path for RecordTable bodies, with msgId 0. It uses the same handshake exception
     * and encryption as the other senders; the key exchange [146,0] goes under the default key.
     */
    @Override
    public int handleMdbf(int mainType, int childType, RecordTable body) {
        byte[] sendBuf = new byte[2048];
        int len = body.pack(0, 1, sendBuf, 16, sendBuf.length - 16);
        this.requestCode = childType;
        if ((mainType == 144) && ((childType == 20) || (childType == 21))) {
            Logger.info(LOG_TAG, "maintype==144 && (subtype==20 || subtype==21)");
            if (len >= 0) {
                len = FrameChecker.buildFrame(mainType, childType, 0, this.sessionId, this.requestCode, sendBuf, 0, len + 16, 1);
            }
        } else {
            if (len >= 0) {
                // Only [146,0] is encrypted with the default key; every other non-handshake frame
                // uses the current cryptKey.
                len = CryptoUtil.crypt(sendBuf, 16, len, sendBuf, 16, sendBuf.length - 16, mainType == 146 && childType == 0 ? CryptoUtil.DEFAULT_KEY : this.cryptKey);
            }
            Logger.info(LOG_TAG, "AddRequest--->mRequestCode = " + this.requestCode);

            this.requestCodeMap.put(childType, this.requestCode);
            len = FrameChecker.buildFrame(mainType, childType, 0, this.sessionId, this.requestCode, sendBuf, 0, len + 16, 1);
        }
        this.requestMainType = mainType;
        this.requestSubType = childType;
        return this.sendBytes(sendBuf, 0, len);
    }

    /**
     * Builds the handshake with packageName in field 20 and, in field 21, a 1025-byte auth block:
     * 1024 random bytes followed by a zero. It always returns 0; the send outcome is kept only in
     * handshakeSent.
     */
    public int loginTrade(String packageName) {
        Logger.debug(LOG_TAG, "开始期权交易连接[146,0]");

        byte[] authCode = new byte[1025];
        CryptoUtil.fillRandom(authCode, 1024);
        authCode[1024] = 0;

        RecordTable rd = new RecordTable();
        rd.putString(20, packageName);
        rd.putBytes(21, authCode);

        // handleMdbf sends this request under the default key. The link takes the key derived from
        // the random auth bytes before the request leaves, so an answer read at once re-keys it for
        // good. The first 16 bytes are key material, and byte 16 is kept at zero.
        CryptoUtil.deriveKey(authCode, 1024, this.cryptKey, 16);
        this.cryptKey[16] = 0;

        // handshakeSent is true only when handleMdbf, and through it the delegate, returns exactly
        // 0.
        this.handshakeSent = handleMdbf(146, 0, rd) == 0;

        return 0;
    }

    /**
     * Derives the session key from field 21 of the [146,0] reply, replacing the key loginTrade
     * derived. Frames in both directions use it from then on. Field 20 is stored in
     * app.mConnectAddress when that object exists.
     */
    private void handleLoginResponse(byte[] buffer, int bodyLen) {
        RecordTable rd = new RecordTable();
        rd.unpack(buffer, 0, bodyLen);
        rd.seekFirst();

        String sessionKey = rd.getString(21);
        CryptoUtil.deriveKey(sessionKey.getBytes(), sessionKey.length(), this.cryptKey, 16);
        this.cryptKey[16] = 0;

        if (app.mConnectAddress != null) {
            app.mConnectAddress.qqServerInfo = rd.getString(20);
        }
    }

    /**
     * Sends [146,1]. parseResponse passes the reply to handleAccountInfo.
     */
    public int sendAccountRequest(LoginRequest t) {
        RecordTable rd = RequestTableBuilder.buildFullLogin(t);

        return this.handleMdbf(146, 1, rd);
    }

    /**
     * The reply body holds two tables back to back, and the return value of the first unpack marks
     * where the second begins. Example: with a 300-byte body and a first unpack returning 120, the
     * shareholder table is unpacked from offset 120 for 180 bytes. result stays "", so the posted
     * message only signals that qqAccountInfo has been filled.
     */
    private void handleAccountInfo(byte[] byteBuffer, int bodyLen) {
        RecordTable rd = new RecordTable();
        int offset = rd.unpack(byteBuffer, 0, bodyLen);

        rd.unpack(byteBuffer, 0, bodyLen);
        rd.seekFirst();
        app.qqAccountInfo.readBasicInfo(rd);
        printRecords(rd);

        RecordTable extra = new RecordTable();
        extra.unpack(byteBuffer, offset, bodyLen - offset);

        app.qqAccountInfo.readShareholders(extra);
        printRecords(rd);
    }

    /**
     * Sends an empty [146,73] request, whose frame type handleMessage73 decodes.
     */
    public int requestStatus() {
        RecordTable rd = new RecordTable();
        return handleMdbf(146, 73, rd);
    }

    /**
     * Child type 25 has no case of its own, so replies of that type go through handleMultiPacketB.
     */
    public int changePassword(ParamItem t) {
        RecordTable rd = RequestTableBuilder.buildPasswordChange(t);

        return this.handleMdbf(146, 25, rd);
    }

    /**
     * Frames of main type 1 go through handlePacket. parseResponse has no case for main type 1, so
     * replies of that type are consumed without being posted unless their header has unused == 1.
     */
    public int sendConfirmation(AccountRequest t) {
        RecordTable2 rd = RequestTableBuilder.buildConfirmation(t);
        return this.handlePacket(1, 4, rd);
    }

    /**
     * queryQuestions, queryAnswers and queryPaper send the same account value body and differ only
     * in child type: 36, 37 and 39.
     */
    public int queryQuestions(AccountRequest t) {
        RecordTable2 rd = RequestTableBuilder.buildAccountValueQuery(t);
        return this.handlePacket(1, 36, rd);
    }
    public int queryAnswers(AccountRequest t) {
        RecordTable2 rd = RequestTableBuilder.buildAccountValueQuery(t);
        return this.handlePacket(1, 37, rd);
    }
    public int queryPaper(AccountRequest t) {
        RecordTable2 rd = RequestTableBuilder.buildAccountValueQuery(t);
        return this.handlePacket(1, 39, rd);
    }

    /**
     * sendAnswers and confirmAnswers build the same body and differ only in child type: 34 and 6.
     */
    public int sendAnswers(AccountRequest t) {
        RecordTable2 rd = RequestTableBuilder.buildAnswers(t);
        return this.handlePacket(1, 34, rd);
    }
    public int confirmAnswers(AccountRequest t) {
        RecordTable2 rd = RequestTableBuilder.buildAnswers(t);
        return this.handlePacket(1, 6, rd);
    }

    /**
     * Sends a batch order as [146,212]. Replies on pages 21 and 22 come back as SimpleItem text;
     * other pages come back as an assembled table.
     */
    public int sendTrade(EntrustInfo t) {
        RecordTable rd = RequestTableBuilder.buildBatchOrder(t);
        return this.handleMdbf(146, 212, rd);
    }
    /**
     * Same body as sendTrade, with the caller's msgId in the header.
     */
    public int sendTradeWithId(EntrustInfo t, int msgId) {
        RecordTable rd = RequestTableBuilder.buildBatchOrder(t);
        return this.sendRequestRawWithId(146, 212, rd, msgId);
    }

    /**
     * The request is logged through t.toString(), so t must not be null. The reply, [146,213], is
     * decoded by handleMessage213.
     */
    public int sendOrderBean(OrderRequest t) {
        Logger.debug(LOG_TAG, "下单bean--->" + t.toString());
        RecordTable rd = RequestTableBuilder.buildOrderDetail(t);
        return this.handleMdbf(146, 213, rd);
    }

    /**
     * The caller picks main and child type, and the send result is discarded.
     */
    public void sendOrderBean(int main, int sub, OrderRequest t) {
        RecordTable2 rd = RequestTableBuilder.buildOrderSubmitRequest(t);
        this.handlePacket(main, sub, rd);
    }

    /**
     * Sends a push subscription body with the caller's types. The send result is not returned.
     */
    public void sendRequest(int main, int sub, DetailItem t) {
        RecordTable2 rd = RequestTableBuilder.buildPushSubscribe(t);
        this.handlePacket(main, sub, rd);
    }
    /**
     * Sends a quote batch body with the caller's types and msgId 0.
     */
    public void sendRequest(int main, int sub, EntrustInfo t) {
        RecordTable2 rd = RequestTableBuilder.buildQuoteBatchRequest(t);
        this.handlePacket(main, sub, rd);
    }
    /**
     * Builds the extended quote batch body and sends it with the caller's msgId in the header.
     */
    public void sendRequestWithId(int main, int sub, EntrustInfo t, int msgId) {
        RecordTable2 rd = RequestTableBuilder.buildQuoteBatchRequestExt(t);
        this.sendRequestWithId(main, sub, rd, msgId);
    }

    /**
     * The result is the string in field 29 of the first record. The method sets responseReady
     * itself, since the dispatcher does not do so for 213.
     */
    private void handleMessage213(byte[] buffer, int bodyLen) {
        RecordTable rd;
        String tmpResult;
        Logger.error("146_213", "action");

        rd = new RecordTable();
        rd.unpack(buffer, 0, bodyLen);
        rd.seekFirst();
        tmpResult = rd.getString(29);
        this.result = tmpResult;

        Logger.error("146_213:" + tmpResult);

        this.responseReady = true;
    }

    /**
     * type is the frame's pageId, which is always 21 or 22 here, and is stored with the text from
     * field 27.
     */
    private void handleMessage212(byte[] buffer, int bodyLen, byte type) {
        Logger.error("146_212", "action");

        RecordTable rd = new RecordTable();
        rd.unpack(buffer, 0, bodyLen);
        rd.seekFirst();
        SimpleItem s = new SimpleItem();
        s.text = rd.getString(27);
        s.type = type;
        this.result = s;

        this.responseReady = true;
    }

    /**
     * Uses the same [146,217] type as sendHeartbeat, but with the account query body and msgId 0.
     */
    public void sendTradeQuery217(TradeRecordBase t) {
        RecordTable rd = RequestTableBuilder.buildAccountQuery(t);
        this.handleMdbf(146, 217, rd);
    }

    /**
     * Sends [16,8] with fields 148 and 2 taken from t.
     */
    public void sendPacket(QueryFlagItem t) {
        RecordTable2 rd = new RecordTable2();
        rd.setString(148, t.fundAccount);
        rd.setString(2, t.password);
        this.handlePacket(16, 8, rd);
    }
    /**
     * Sends [146,254]. handleMessage254 decodes the reply.
     */
    public void sendRequest254(TradeRecordBase t) {
        RecordTable rd = RequestTableBuilder.buildAccountBasicQuery(t);
        this.handleMdbf(146, 254, rd);
    }

    /**
     * Both sendRequest218 overloads send [146,218] and differ only in the body builder used.
     */
    public void sendRequest218(QueryFlagItem t) {
        RecordTable rd = RequestTableBuilder.buildFlagQuery(t);
        this.handleMdbf(146, 218, rd);
    }
    public void sendRequest218(StockItem t) {
        RecordTable rd = RequestTableBuilder.buildSettlementQuery(t);
        this.handleMdbf(146, 218, rd);
    }

    /**
     * The caller chooses the child type; the main type is always 146.
     */
    public void sendRequestWithSub(QueryFlagItem t, int sub) {
        RecordTable rd = RequestTableBuilder.buildFlagQuery(t);
        this.handleMdbf(146, sub, rd);
    }
    public void sendRequestWithSub(QueryResultBean t, int sub) {
        RecordTable rd = RequestTableBuilder.buildOrderRequest(t);
        this.handleMdbf(146, sub, rd);
    }
    /**
     * msgId is passed to handlePacket as the main type, and the frame carries message id 0.
     */
    public void sendRequestWithId(QueryResultBean t, int msgId, int sub) {
        RecordTable2 rd = RequestTableBuilder.buildOrderRequestV2(t);
        this.handlePacket(msgId, sub, rd);
    }

    /**
     * The code always goes in field 20. Type 34 adds fixed fields and sends [150,121], type 52
     * sends [146,70], and any other type sends [146,253]. Of these, only [150,121] has its own
     * reply handler; the two 146 types go through handleMultiPacketB.
     */
    public void sendCodeRequest(String code, int type) {
        RecordTable rd = new RecordTable();
        rd.putString(20, code);

        if(type == 34) {
            rd.putString(25, "def");
            rd.putString(22, "5");
            rd.putString(21, "xxx[%s]xx");
            rd.putString(26, "QLSJ");
            this.handleMdbf(150, 121, rd);
        } else if (type == 52){
            this.handleMdbf(146, 70, rd);
        } else {
            this.handleMdbf(146, 253, rd);
        }
    }

    /**
     * Type 34 sends [150,122], decoded by handleMessage122. Type 52 adds the market in field 22
     * and sends [146,71]. Any other type builds the table but sends nothing.
     */
    public void sendAuthCode(ContractItem t, int type) {
        RecordTable rd = new RecordTable();
        rd.putString(20, t.name);
        rd.putString(21, t.code);
        Logger.debug("phone:"+t.name);
        if(type == 34) {
            rd.putString(25, "def");
            rd.putString(24, "60");
            this.handleMdbf(150, 122, rd);
        } else if (type == 52){
            rd.putString(22, t.market);
            this.handleMdbf(146, 71, rd);
        }

    }

    /**
     * Sends the account in field 20 as [146,72].
     */
    public void sendRequest72(String account) {
        RecordTable rd = new RecordTable();
        rd.putString(20, account);
        this.handleMdbf(146, 72, rd);
    }

    /**
     * Works like handleMultiPacket, but sets responseReady itself and only on the last part, so
     * earlier parts are consumed silently. Example: with packageNum 2, packet 0 posts nothing and
     * packet 1 posts the merged table.
     */
    private void handleMultiPacketB(byte[] musicBuffer, int bodyLen, PacketHeader header) {

        if (header.packageNum > 1) {
            if (header.packageNo == 0) {
                this.pendingPacket = new RecordTable();
                this.pendingPacket.unpack(musicBuffer, 0, bodyLen);
            } else {
                this.pendingPacket.merge(musicBuffer, 0, bodyLen);
            }
            if (header.packageNo == header.packageNum - 1) {
                this.result = this.pendingPacket;
                this.responseReady = true;
                this.pendingPacket = null;
            }
        } else {
            this.pendingPacket = new RecordTable();
            this.pendingPacket.unpack(musicBuffer, 0, bodyLen);

            this.result = this.pendingPacket;
            this.responseReady = true;
            this.pendingPacket = null;
        }
    }

    /**
     * Merges RecordTable2 frames into pendingMessage until the record count matches the value in
     * its header. It then releases the table as result and clears pendingMessage for the next
     * reply.
     */
    private void handleMultiPacketD(byte[] buffer, int bodyLen, PacketHeader header) {
        RecordTable2 table = pendingMessage;
        if (table == null) {
            this.pendingMessage = new RecordTable2();
            this.pendingMessage.readFrom(buffer, 0, bodyLen);
        } else {
            table.mergeFrom(buffer, 0, bodyLen);
        }
        this.pendingMessage.first();
        // Example: a header value of 50 with 30 records in the first frame waits. A second frame
        // of 20 brings size to 50, and the table is posted.
        if (this.pendingMessage.getHeaderValue() == this.pendingMessage.size()) {
            this.result = this.pendingMessage;
            this.responseReady = true;
            this.pendingMessage = null;
        }
    }

    /**
     * sendRequest18 and sendRequest182 send the same account session body as [18,0] and [18,1];
     * only sendRequest18 returns the send result.
     */
    public int sendRequest18(TradeRecordBase t) {
        RecordTable2 rd = RequestTableBuilder.buildAccountSession(t);

        int ret = this.handlePacket(18, 0, rd);
        return ret;
    }
    public void sendRequest182(TradeRecordBase t) {
        RecordTable2 rd = RequestTableBuilder.buildAccountSession(t);
        this.handlePacket(18, 1, rd);
    }

    /**
     * Sends a transfer request built from account, bank, type and authCode as [146,252].
     */
    public void sendRequest252(String account, int bank, String type, String authCode) {
        RecordTable rd = RequestTableBuilder.buildTransferRequest(account, bank, type, authCode);
        this.handleMdbf(146, 252, rd);
    }

    /**
     * Sends the contract fields under fixed keys as [16,1].
     */
    public void sendPacket1(ContractDetail t) {
        RecordTable2 rd = new RecordTable2();

        rd.setString(148, t.code);
        rd.setString(2, t.name);
        rd.setString(0xbe, t.market);
        rd.setString(0x2e0, t.sector);
        rd.setString(0x2e1, t.type);
        rd.setInt(0x16, t.precision);
        rd.setString(0x6de, t.remark);

        this.handlePacket(16, 1, rd);
    }

    /**
     * Sends [146,245]. The types 237, 238 and 226 below use the same account query body and differ
     * only in child type; none of the four has its own reply case, so replies go through
     * handleMultiPacketB.
     */
    public void sendRequest245(TradeRecordBase t) {
        RecordTable rd = RequestTableBuilder.buildAccountQuery(t);
        this.handleMdbf(146, 245, rd);
    }

    public void sendRequest238(TradeRecordBase t) {
        RecordTable rd = RequestTableBuilder.buildAccountQuery(t);
        this.handleMdbf(146, 238, rd);
    }
    public void sendRequest237(TradeRecordBase t) {
        RecordTable rd = RequestTableBuilder.buildAccountQuery(t);
        this.handleMdbf(146, 237, rd);
    }
    public void sendRequest226(TradeRecordBase t) {
        RecordTable rd = RequestTableBuilder.buildAccountQuery(t);
        this.handleMdbf(146, 226, rd);
    }
    /**
     * Sends an order query as [146,240].
     */
    public void sendRequest240(NameCodeItem t) {
        RecordTable rd = RequestTableBuilder.buildOrderQuery(t);
        this.handleMdbf(146, 240, rd);
    }

    /**
     * Sends [146,228] built from a simple session body.
     */
    public void sendRequest228(TextItem t) {
        RecordTable rd = RequestTableBuilder.buildSimpleSession(t);
        this.handleMdbf(146, 228, rd);
    }

    /**
     * Sends a market query as [146,215].
     */
    public void sendRequest215(CountItem t) {
        RecordTable rd = RequestTableBuilder.buildMarketQuery(t);
        this.handleMdbf(146, 215, rd);
    }

    /**
     * Sends a field-pair request as [146,236].
     */
    public void sendRequest236(PairItem t) {
        RecordTable rd = RequestTableBuilder.buildFieldPairRequest(t);

        this.handleMdbf(146, 236, rd);
    }

    /**
     * Sends an account info query as [146,216].
     */
    public void sendRequest216(TradeParamBean t) {
        RecordTable rd = RequestTableBuilder.buildAccountInfoQuery(t);
        this.handleMdbf(146, 216, rd);
    }

    /**
     * [146,21] and [146,22] carry fund and position queries; their replies go through
     * handleMultiPacketB.
     */
    public void sendRequest21(TypeItem t) {
        RecordTable rd = RequestTableBuilder.buildFundQuery(t);
        this.handleMdbf(146, 21, rd);
    }
    public void sendRequest22(ConditionItem t) {
        RecordTable rd = RequestTableBuilder.buildPositionQuery(t);
        this.handleMdbf(146, 22, rd);
    }

    /**
     * [146,231] and [146,232] carry an order creation and a query by code.
     */
    public void sendRequest231(TradeRecord t) {
        RecordTable rd = RequestTableBuilder.buildCreateOrder(t);
        this.handleMdbf(146, 231, rd);
    }
    public void sendRequest232(RecordItem t) {
        RecordTable rd = RequestTableBuilder.buildQueryByCode(t);
        this.handleMdbf(146, 232, rd);
    }

    /**
     * Hands over the [146,2] reply table, positioned at its first record.
     */
    private void handleMessage2(byte[] buffer, int bodyLen) {
        RecordTable rd = new RecordTable();
        rd.unpack(buffer, 0, bodyLen);
        rd.seekFirst();
        this.result = rd;

        Logger.debug(LOG_TAG, "146_2:" + this.result);
    }

    /**
     * Sends a bank transfer as [146,40]. handleMessage40 returns the reply table as result.
     */
    public void sendRequest40(BankTransferBean t) {
        RecordTable rd = RequestTableBuilder.buildBankTransfer(t);
        this.handleMdbf(146, 40, rd);
    }
    private void handleMessage40(byte[] buffer, int bodyLen) {
        RecordTable rd = new RecordTable();
        rd.unpack(buffer, 0, bodyLen);
        rd.seekFirst();
        this.result = rd;

        Logger.error(LOG_TAG, "146_40:" + this.result);
    }

    /**
     * Sends a bank balance query as [146,43]. handleMessage43 returns the reply table.
     */
    public void sendRequest43(BankTransferBean t) {
        RecordTable rd = RequestTableBuilder.buildBankBalanceQuery(t);
        this.handleMdbf(146, 43, rd);
    }
    private void handleMessage43(byte[] buffer, int bodyLen) {
        RecordTable rd = new RecordTable();
        rd.unpack(buffer, 0, bodyLen);
        rd.seekFirst();
        this.result = rd;

        Logger.error(LOG_TAG, "146_40:" + this.result);
    }

    /**
     * Sends a bank transfer log query as [146,41]. handleMessage41 returns the reply table.
     */
    public void sendRequest41(BankTransferBean t) {
        RecordTable rd = RequestTableBuilder.buildBankTransferLog(t);
        this.handleMdbf(146, 41, rd);
    }
    private void handleMessage41(byte[] buffer, int bodyLen) {
        RecordTable rd = new RecordTable();
        rd.unpack(buffer, 0, bodyLen);
        rd.seekFirst();
        this.result = rd;

        Logger.error(LOG_TAG, "146_40:" + this.result);
    }

    /**
     * Sends a bank sign query as [146,44]. handleMessage44 returns the reply table.
     */
    public void sendRequest44(BankTransferBean t) {
        RecordTable rd = RequestTableBuilder.buildBankSignQuery(t);
        this.handleMdbf(146, 44, rd);
    }
    private void handleMessage44(byte[] buffer, int bodyLen) {
        RecordTable rd = new RecordTable();
        rd.unpack(buffer, 0, bodyLen);
        rd.seekFirst();
        this.result = rd;

        Logger.error(LOG_TAG, "146_44:" + this.result);
    }

    /**
     * Sends an option history query with the caller's types and msgId 0.
     */
    public void sendRequest(int main, int sub, TradeRecordBase t) {
        RecordTable2 rd = RequestTableBuilder.buildOptionHistoryQuery(t);
        this.handlePacket(main, sub, rd);
    }

    /**
     * Hands over the reply table for sendRequest254, positioned at its first record.
     */
    private void handleMessage254(byte[] buffer, int bodyLen) {
        RecordTable rd = new RecordTable();
        rd.unpack(buffer, 0, bodyLen);
        rd.seekFirst();
        this.result = rd;

        Logger.error(LOG_TAG, "146_254:" + this.result);
    }

    /**
     * Decodes the [150,122] reply that follows a type 34 sendAuthCode.
     */
    private void handleMessage122(byte[] buffer, int bodyLen) {
        RecordTable rd = new RecordTable();
        rd.unpack(buffer, 0, bodyLen);
        rd.seekFirst();
        this.result = rd;

        Logger.debug(LOG_TAG, "150_122:" + this.result);
    }

    /**
     * Decodes the [150,121] reply that follows a type 34 sendCodeRequest.
     */
    private void handleMessage121(byte[] buffer, int bodyLen) {
        RecordTable rd = new RecordTable();
        rd.unpack(buffer, 0, bodyLen);
        rd.seekFirst();
        this.result = rd;

        Logger.debug(LOG_TAG, "150_121:" + this.result);
    }

    /**
     * The config file may arrive in several packets. These are collected in configStream, starting
     * at packet 0, and saved once the last packet arrives. A single-packet file is saved straight
     * from the first bodyLen bytes of the buffer.
     */
    private void handleConfigFile(byte[] buffer, int bodyLen, PacketHeader header) {
        Logger.error("//获取交易配置信息文件:", "starthead.PackageNum==" + header.packageNum + "head.PackageNo==" + header.packageNo);

        // configStream is created only when packet 0 arrives. Later parts that come without it are
        // dropped, and nothing is saved for that file.
        if (header.packageNum > 1) {
            if (header.packageNo == 0) {
                this.configStream = new ByteArrayOutputStream();
            }
            if (this.configStream != null) {
                this.configStream.write(buffer, 0, bodyLen);
            }
        }

        // The file is saved when the last packet arrives. Example: with packageNum 3, it is saved
        // on packageNo 2; with packageNum 1, it is saved straight from buffer on packageNo 0.
        if (header.packageNo + 1 == header.packageNum) {
            if (header.packageNum == 1) {
                this.app.saveConfigFile("src/opguojin/assets/trade_server.ini", Arrays.copyOf(buffer, bodyLen));
            } else if (this.configStream != null) {
                this.app.saveConfigFile("src/opguojin/assets/trade_server.ini", this.configStream.toByteArray());
            }
        }
    }

    /**
     * Sends a combination request with the account, password, branch, market, combo and both leg
     * fields as [16,112].
     */
    public void sendPacket112(GroupDepositBean t) {
        RecordTable2 rd = new RecordTable2();
        rd.setString(148, t.zjzh);
        rd.setString(2, t.password);
        rd.setString(0xbe, t.branch);
        rd.setInt(0x16, t.market);
        rd.setString(1767, t.comboCode);
        rd.setString(1768, t.comboId);
        rd.setInt(219, t.type);
        rd.setString(1769, t.legCode1);
        rd.setInt(1770, t.legDirect1);
        rd.setString(1771, t.legCode2);
        rd.setInt(1700, t.legDirect2);

        this.handlePacket(16, 112, rd);
    }

    /**
     * Same fields as sendPacket112, plus 0x168 from wtNum, sent as [16,113].
     */
    public void sendPacket113(GroupDepositBean t) {
        RecordTable2 rd = new RecordTable2();
        rd.setString(148, t.zjzh);
        rd.setString(2, t.password);
        rd.setString(0xbe, t.branch);
        rd.setInt(0x16, t.market);
        rd.setString(1767, t.comboCode);
        rd.setString(1768, t.comboId);
        rd.setInt(219, t.type);
        rd.setString(1769, t.legCode1);
        rd.setInt(1770, t.legDirect1);
        rd.setString(1771, t.legCode2);
        rd.setInt(1700, t.legDirect2);
        rd.setString(0x168, t.wtNum);

        this.handlePacket(16, 113, rd);
    }

    /**
     * A market of -1 leaves out field 0x16, and an empty comboCode leaves out field 1767. The
     * result is sent as [16,114].
     */
    public void sendPacket114(GroupDepositBean t) {
        RecordTable2 rd = new RecordTable2();
        rd.setString(148, t.zjzh);
        rd.setString(2, t.password);
        if(t.market!=-1){
            rd.setInt(0x16, t.market);
        }
        if(!android.text.TextUtils.isEmpty(t.comboCode)) {
            rd.setString(1767, t.comboCode);
        }
        this.handlePacket(16, 114, rd);
    }

    /**
     * Sends the account in field 148 and packageName in field 2 as [18,2].
     */
    public void sendPacket2(String account, String packageName) {
        RecordTable2 rd = new RecordTable2();
        rd.setString(148, account);
        rd.setString(2, packageName);
        this.handlePacket(18, 2, rd);
    }

    /**
     * Posts to EventBus whether or not a Handler is set. The receive loop passes the child type as
     * arg1 and the main type as arg2. MessageEvent receives arg2 before arg1, so it gets what, the
     * main type, the child type and obj, plus a Message carrying the same four values.
     */
    private void postEvent(int what, int arg1, int arg2, Object obj) {
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;

        MessageEvent messageEvent = new MessageEvent(
                1,
                what,
                arg2,
                arg1,
                obj,
                msg
        );

        EventBus.getDefault().post(messageEvent);
    }
}
