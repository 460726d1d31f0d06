/*
 * Keeps one TCP client session to a server and turns its byte stream into results for the app.
 * ConnectThread starts a SocketThread and gives it a channel from AddressConnector, trying the
 * addresses that sortAddresses stored. The SocketThread loop writes the bytes that sendRequest
 * queued and reads replies into a buffer, which parseResponse splits into frames, checks,
 * decrypts, decompresses and dispatches. Results and failures reach both the Android Handler, if
 * one is set, and EventBus as codes: 100 result, 102 error, 106 timeout, 202 heartbeat, 206
 * disconnect. The connect reply, module 180 (0xB4) command 0, must arrive before other requests,
 * because it replaces the cipherKey those requests are encrypted with.
 */
package com.sellalia.common.protocol;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.MessageEvent;
import com.sellalia.utils.Logger;
import com.sellalia.utils.PasswordEncryptor;
import com.sellalia.utils.QuoteUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class SocketConnection {
    private static final String TAG = "w";
    /**
     * Zero means no session yet. The first valid frame sets it from its header, and later frames
     * must carry the same value. closeChannel resets it to zero for the next connection.
     */
    public int sessionId;
    /**
     * Holds the message code of the last request, sent as the request number in the frame header.
     */
    public int requestCode;
    /**
     * Since requestCode is assigned messageCode just before each put, every entry maps a message
     * code to itself.
     */
    public Map<Integer, Integer> requestCodeMap;
    /**
     * Starts as a 17-byte array. handleConnectResponse replaces it with the bytes of the derived
     * password text, which then encrypts every request and decrypts every response except the
     * default-key cases.
     */
    public byte[] cipherKey;
    public SocketThread socketThread;
    /**
     * Message code of the last request. Timeout reports carry it, and a response whose command
     * equals it sets hasError, which silences the timeout.
     */
    private int requestType = 0;
    private ConnectThread connectThread;
    private Handler handler;
    /**
     * result, hasResult, resultCode, commandCode and moduleCode are output slots. parseResponse
     * fills them, and the SocketThread loop reads them right after each call.
     */
    private Object result;
    private boolean hasResult;
    private RecordTable pendingPacket;
    private int resultCode;
    private int commandCode;
    private int moduleCode;
    /**
     * Set both on failures and when the awaited response arrives. The timeout task only checks
     * whether it is true, so it means "stop waiting" as much as "error".
     */
    private boolean hasError = false;
    /**
     * The send and receive phases of SocketThread.run both use this buffer. Each phase clears it
     * while holding the SocketThread lock.
     */
    private ByteBuffer buffer;// SocketThread use
    private LzwDecoder decoder;
    private Timer timeoutTimer;
    private Timer heartbeatTimer;
    private Timer responseTimer;
    private Timer reconnectTimer;
    /**
     * Holds up to 10 addresses in the order sortAddresses produced. Only the first addressCount
     * entries are handed to AddressConnector.
     */
    private String[] addresses;
    private String[] tempAddresses;
    private int tempCount;
    private int addressCount;
    private boolean isStopped = false;
    private QlMobileApp app;

    public SocketConnection(QlMobileApp app) {
        this.app = app;
        requestCodeMap = new HashMap<>();
        cipherKey = new byte[17];
        decoder = new LzwDecoder();
        buffer = ByteBuffer.allocateDirect(9100);
        tempAddresses = new String[10];
        tempCount = 0;
        addresses = new String[10];
        addressCount = 0;
    }

    public void sortAddresses(String[] addresses, int count) {
        tempCount = 0;
        for (int x = 0; x < count; x++) {
            if (addresses[x] == null || addresses[x].length() < 1) {
                continue;
            }
            char first = addresses[x].charAt(0);
            if (first >= '0' && first <= '9') {
                if (tempCount < tempAddresses.length) {
                    tempAddresses[tempCount] = addresses[x];
                    tempCount++;
                }
            }
        }

        // Second pass takes the non-digit entries, so the digit-first ordering above holds.
        for (int x = 0; x < count; x++) {
            if (addresses[x] == null || addresses[x].length() < 1) {
                continue;
            }
            char first = addresses[x].charAt(0);
            if (first < '0' || first > '9') {
                if (tempCount < tempAddresses.length) {
                    tempAddresses[tempCount] = addresses[x];
                    tempCount++;
                }
            }
        }

        // Slots of this.addresses past tempCount keep older values, but addressCount keeps them
        // from being used.
        for (int x = 0; x < tempCount; x++) {
            this.addresses[x] = tempAddresses[x];
        }

        addressCount = tempCount;
    }

    /**
     * Returns at once. The connection is made on the new thread, and failure is reported later as
     * code 206.
     */
    public void startConnect() {
        connectThread = new ConnectThread();
        connectThread.start();
    }

    /**
     * Stops the loop and cancels all four timers. Nulling socketThread makes isConnected false and
     * sendData return 0 until the next startConnect.
     */
    public synchronized void closeConnect() {
        Logger.info(TAG, "closeConnect!");
        if (socketThread != null) {
            socketThread.closeChannel();
            socketThread = null;
        }
        if (responseTimer != null) {
            responseTimer.cancel();
        }
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
        }
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
        }
    }

    public boolean isConnected() {
        return socketThread != null && socketThread.isSocketConnected();
    }

    /**
     * process multi-packet response data
     */
    protected int parseResponse(byte[] buf, int size) {
        // A frame header is 16 bytes. With fewer bytes the method returns 0, which the receive
        // loop treats as "read more". Whatever is returned, the frame is 16 header bytes plus
        // bodyLength body bytes.
        if (size < 16) {
            hasError = true;
            Logger.error(TAG, "size < MC_FrameHead_LEN");
            return 0;
        }

        // checkFrame fills head. A negative result is fatal to the loop, while 0 makes the loop
        // wait for more data.
        PacketHeader head = new PacketHeader();
        int err = FrameChecker.checkFrame(buf, size, head);
        if (err < 0) {
            Logger.error(TAG, "CheckData Error!!! ret = " + err);
            hasError = true;
            return err;
        } else if (err == 0) {
            hasError = true;
            return err;
        }
        // The first frame of a connection adopts its session id. A mismatch later returns -10, and
        // the loop then closes the channel.
        if (sessionId == 0) {
            sessionId = head.sessionId;
        } else if (sessionId != head.sessionId) {
            // 会话号不对
            Logger.error(TAG, "SessionID Error!!!");
            hasError = true;
            return -10;
        }

        int contentSize = head.bodyLength;
        // The body must fit the 9100-byte scratch buffer and the bytes already received. Example:
        // size 100 with bodyLength 90 gives 90 > 84, so -14 is returned.
        if (contentSize < 0 || contentSize > 9100 || contentSize > size - 16) {
            Logger.error(TAG, "head.bodyLength out of range: " + contentSize);
            hasError = true;
            return -14;
        }
        if (head.packageNum > 1 && head.packageNo > 0) {
            Logger.info(TAG, "Multi-Package!");
        }

        int resultSize;
        // Decrypts the body in place after the header. Module 0x90 commands 20 and 21 always use
        // DEFAULT_KEY instead of cipherKey. The returned length becomes resultSize.
        if (head.crypt == 1) {
            int key_type = 1;
            if (head.mainType == 0x90 && (head.childType == 20 || head.childType == 21)) {
                // 这两个请求一定要用默认密钥来解密
                key_type = 0;
            }
            int ret = CryptoUtil.crypt(buf, 16, contentSize, buf, 16, contentSize, (key_type == 0) ? CryptoUtil.DEFAULT_KEY : cipherKey);
            if (ret < 0) {
                Logger.error(TAG, "Decrypt Error! " + ret);
                hasError = true;
                return ret;
            }
            resultSize = ret;
        } else if (head.crypt != 0) {
            // 数据不合法
            Logger.error(TAG, "head.crypt not support...");
            hasError = true;
            return -11;
        } else {
            resultSize = contentSize;
        }

        // 如果压缩了就解压缩到resultBuf中
        byte resultBuf[] = new byte[9100];
        // zip 1 decompresses the body into resultBuf, allowing at most 9000 bytes, and uses the
        // decompressed length as resultSize. zip 0 copies the body unchanged. Any other value
        // returns -13.
        if (head.zip == 1) {
            byte[] contentBuffer = new byte[contentSize + 100];
            System.arraycopy(buf, 16, contentBuffer, 0, contentBuffer.length > contentSize ? contentSize : contentBuffer.length);
            resultSize = decoder.decompress(contentBuffer, contentSize, resultBuf, 9000);
            if (resultSize <= 0) {
                Logger.error(TAG, "ExpandBuf Error!!!");
                hasError = true;
                return -12;
            }
        } else if (head.zip == 0) {
            // resultSize here is the decrypted length. The check keeps it within resultBuf before
            // contentSize bytes are copied.
            if (resultSize > resultBuf.length) {
                Logger.error(TAG, "result size out of range: " + resultSize);
                hasError = true;
                return -14;
            }
            System.arraycopy(buf, 16, resultBuf, 0, contentSize);// 不用解压缩
        } else {
            // 数据错误
            Logger.error(TAG, "head.zip not support...");
            hasError = true;
            return -13;
        }

        // 处理错误信息或是正常数据
        if (head.errorFlag == 1) {
            // 发生了错误
            Logger.error(TAG, "head.ErrorFlag == 1 -- M: " + head.mainType + " C: " + head.childType);
            hasError = true;
            String errorString = QuoteUtils.decodeString(resultBuf, 0, contentSize);
            result = errorString;
            resultCode = 102;
            commandCode = head.childType;
            moduleCode = head.mainType;
            Logger.error(TAG, "错误信息：" + errorString);
            hasResult = true;
            if (errorString.equals("发送数据失败")) {
                return -1;
            }
            return 16 + contentSize;
        } else {
            result = "";
            resultCode = 100;
            commandCode = head.childType;
            moduleCode = head.mainType;

            // 收到了所请求的响应
            if (commandCode == requestType) {
                hasError = true;
            }
        }

        Logger.info(TAG, head.mainType + ";" + head.childType);
        // hasResult was cleared by the caller before this call, so it is set only by the handlers
        // below. mainType 0 explicitly produces nothing. Unlisted types and commands are consumed
        // silently, still returning the frame length.
        switch (head.mainType) {
            case 0:
                hasResult = false;
                break;
            case 0xB4:    // enum ClientRequest
                switch (head.childType) {
                    case 0x00:
                        handleConnectResponse(head, resultBuf, resultSize);
                        break;
                    case 0x38:
                    case 0x1E:
                    case 0x1F:
                    case 0x33:
                    case 0x34:
                    case 0x35:
                    case 0x36:
                    case 0x02:
                        handleMultiPacket(resultBuf, resultSize, head);
                        break;
                }
                break;
        }
        return 16 + contentSize;
    }

    /**
     * Only queues the bytes. The SocketThread loop writes them. Returns 0 when not connected, -1
     * when the queue is full, and otherwise the total queued length.
     */
    public int sendData(byte[] buf, int start, int size) {
        if (socketThread == null || !socketThread.isSocketConnected()) {
            return 0;
        }
        return socketThread.addSendData(buf, start, size);
    }

    /**
     * The delay is 3 * 3600 * 1000 = 10,800,000 ms. The task cancels itself on its first run, so
     * it posts 202 once. Because each request other than codes 0 and 2 restarts it, 202 arrives
     * only after three hours without such a request.
     */
    public int startHeartbeat() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
        }
        heartbeatTimer = new Timer();
        heartbeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                cancel();
                if (handler != null) {
                    Message message = handler.obtainMessage(202, 0, 0, 0);
                    handler.sendMessage(message);
                }
            }
        }, 3 * 3600 * 1000, 3 * 3600 * 1000);
        return 0;
    }

    /**
     * Only one timeout is pending, since each request replaces the previous timer. After 30 s the
     * task runs once and reports 106 for requestType, unless hasError was set first by a matching
     * response or a parse failure.
     */
    private int startTimeoutTimer() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                cancel();
                if (hasError) {
                    return;
                }
                // 超时
                if (handler != null) {
                    Logger.error(TAG, "请求超时");
                    Message message = handler.obtainMessage(106, requestType, 0, "连接服务器失败");
                    handler.sendMessage(message);
                }
                EventBus.getDefault().post(new MessageEvent(2, 106, moduleCode, requestType, ""));
            }
        }, 30 * 1000, 30 * 1000);
        return 0;
    }

    /**
     * Resets requestType and hasError and starts the timeout before the frame is sent, so a reply
     * cannot arrive ahead of the reset. Without a connection it reports 206 and returns -1.
     */
    public int sendRequest(int moduleCode, int messageCode, RecordTable record) {
        if (socketThread != null && socketThread.isSocketConnected()) {
            if (messageCode != 0 && messageCode != 2) {
                startHeartbeat();
            }

            requestType = messageCode;// 初始化
            hasError = false;// 初始化

            startTimeoutTimer();// 启动定时器
        } else {
            Logger.info(TAG, "连接断开");
            if (handler != null) {
                Message message = handler.obtainMessage(206, requestType, 0, "");
                handler.sendMessage(message);
            }
            EventBus.getDefault().post(new MessageEvent(2, 206, this.moduleCode, requestType, ""));
            return -1;

        }

        // The record is packed at offset 16, leaving room for the header that buildFrame writes at
        // offset 0. The frame length is recordSize + 16, within 2048 bytes.
        byte buf[] = new byte[0x800];
        int recordSize = record.pack(0, 1, buf, 16, buf.length - 16);
        int crypt = 1;
        // 模块180的0号请求不加密
        if (moduleCode == 180 && messageCode == 0) {
            crypt = 0;
        } else {
            if (recordSize >= 0) {
                // Encrypts in place. The returned length, which may differ from the packed size,
                // becomes the body length.
                recordSize = CryptoUtil.crypt(buf, 16, recordSize, buf, 16, buf.length - 16, cipherKey);
            }
        }
        requestCode = messageCode;
        Logger.debug(TAG, "AddRequest--->mRequestCode = " + requestCode);
        requestCodeMap.put(messageCode, requestCode);
        int packSize = FrameChecker.buildFrame(moduleCode, messageCode, 0, sessionId, requestCode, buf, 0, recordSize + 16, crypt);
        return sendData(buf, 0, packSize);
    }

    /**
     * The reply's field 21 is a random string. PasswordEncryptor encrypts it with its own key, and
     * the resulting text's bytes, in the platform default charset, become cipherKey for all later
     * traffic. If that text is empty, a 102 event is posted and hasResult stays false, so the loop
     * posts nothing further.
     */
    private void handleConnectResponse(PacketHeader head, byte[] data, int size) {
        Logger.info(TAG, "---Response_Connect---" + head.packageNum + "size:" + size);
        RecordTable temp = new RecordTable();
        temp.unpack(data, 0, size);
        temp.seekFirst();
        // 随机数字符串
        String randStr = temp.getString(21);
        Logger.info(TAG, "randstr len:" + randStr.length());
        Logger.info(TAG, "randstr:" + randStr);

        // 获得发送验证包要用到的密钥
        PasswordEncryptor passwordEncryptor = PasswordEncryptor.getInstance();
        byte[] key = passwordEncryptor.getKey();
        String pwdText = passwordEncryptor.encrypt(key, randStr);

        Logger.info(TAG, "pwdText len:" + (pwdText == null ? 0 : pwdText.length()));
        if (TextUtils.isEmpty(pwdText)) {
            EventBus.getDefault().post(new MessageEvent(2, 102, moduleCode, requestType, ""));
            return;
        }
        this.cipherKey = pwdText.getBytes();
        hasResult = true;
    }

    /**
     * Multi-packet replies are assembled in pendingPacket. Package 0 starts a new table and later
     * packages are merged into it, so package 0 must arrive first. Example: packageNum 3 delivers
     * packages 0, 1 and 2, and the result is published on package 2. A single-package reply is
     * published at once.
     */
    private void handleMultiPacket(byte[] data, int size, PacketHeader head) {
        if (head.packageNum > 1) {// 多包
            if (head.packageNo == 0) {
                pendingPacket = new RecordTable();
                pendingPacket.unpack(data, 0, size);
            } else {
                pendingPacket.merge(data, 0, size);
            }
            // 最后一包
            if (head.packageNo == head.packageNum - 1) {
                result = pendingPacket;
                hasResult = true;
                pendingPacket = null;
            }
        } else {// 单包
            pendingPacket = new RecordTable();
            pendingPacket.unpack(data, 0, size);
            result = pendingPacket;
            hasResult = true;
            pendingPacket = null;
        }
    }

    /**
     * Owns the channel and runs the send/receive loop. sendRequest fills sendBuffer from other
     * threads, and this thread empties it.
     */
    public class SocketThread extends Thread {
        private boolean running;
        private SocketChannel channel;
        /**
         * Queue of outgoing frames, at most 9100 bytes. The loop empties it, and addSendData
         * rejects data that would overflow it.
         */
        private byte[] sendBuffer;
        private int sendLength;
        /**
         * Holds up to 18200 bytes, twice the 9100-byte frame limit, so a partial frame can wait
         * here until the rest arrives.
         */
        private byte[] receiveBuffer;
        private int receiveLength;

        private long lastReceiveTime;
        private long lastSendTime;
        private long lastErrorTime;
        private Message message;
        private SocketChannel[] channels;

        public SocketThread() {
            running = true;
            sendBuffer = new byte[9100];
            sendLength = 0;
            receiveBuffer = new byte[18200];
            receiveLength = 0;
            lastReceiveTime = System.currentTimeMillis();
            lastSendTime = System.currentTimeMillis();
            lastErrorTime = -1;
            channels = new SocketChannel[10];
        }

        public synchronized boolean isSocketConnected() {
            return channel != null && channel.isConnected();
        }

        /**
         * Ends the loop and clears the session state so the next connection adopts a new
         * sessionId. It is synchronized and reentrant, so the loop can call it while already
         * holding this lock.
         */
        public synchronized void closeChannel() {
            Logger.info(TAG, "NetSendThread--->closeNetThread");
            running = false;
            sessionId = 0;
            requestCode = 0;
            if (channel != null) {
                lastReceiveTime = System.currentTimeMillis();
                lastSendTime = System.currentTimeMillis();
                lastErrorTime = -1;
                running = false;
                sendLength = 0;
                receiveLength = 0;
                buffer.clear();
                try {
                    channel.close();
                } catch (IOException e) {
                    Logger.error(TAG, e.toString());
                }
                channel = null;
            }
        }

        public void resetSendBuffer() {
            sendLength = 0;
        }

        /**
         * The capacity check runs before the lock. Inside it the bytes are appended. Returns the
         * new queued length.
         */
        public int addSendData(byte[] buf, int start, int len) {
            if (sendLength + len > sendBuffer.length) {
                Logger.error(TAG, "addSendData->buffer is not enough!");
                return -1;
            }
            synchronized (this) {
                System.arraycopy(buf, start, sendBuffer, sendLength, len);
                sendLength += len;
            }
            return sendLength;
        }

        @Override
        public void run() {
            // The channel is assigned by ConnectThread after this thread starts, so the loop idles
            // in 50 ms steps until then. Each pass flushes the whole queue, then reads once. It
            // sleeps only when nothing was sent or received.
            while (running) {
                boolean sleep = true;
                if (channel != null) {
                    // Get data from sendBuffer and send it.
                    if (sendLength > 0) {
                        sleep = false;
                        synchronized (this) {
                            buffer.clear();
                            buffer.put(sendBuffer, 0, sendLength);
                            buffer.flip();
                            try {
                                // write may send only part of the buffer, so it repeats until
                                // every queued byte is out.
                                while (buffer.hasRemaining()) {
                                    channel.write(buffer);
                                }
                            } catch (Exception e) {
                                Logger.error(TAG, e.toString());
                                Logger.error(TAG, "send data IOException...");
                                // A write failure closes the channel and reports code 206.
                                closeChannel();
                                if (handler != null) {
                                    Message message = handler.obtainMessage(206, 0, 0, Integer.valueOf(0));
                                    handler.sendMessage(message);
                                }
                                EventBus.getDefault().post(new MessageEvent(2, 206, moduleCode, commandCode, ""));
                                return;
                            }
                            // The queue is emptied only after a full write. On failure the method
                            // has already returned.
                            sendLength = 0;
                        }
                    }// end if


                    // Receive data from network and handle result
                    int readSize = 0;
                    try {
                        synchronized (this) {
                            buffer.clear();
                            try {
                                readSize = channel.read(buffer);
                            } catch (Exception e) {
                                Logger.error(TAG, e.toString());
                                closeChannel();
                                Message message = handler.obtainMessage(206, 0, 0, Integer.valueOf(0));
                                handler.sendMessage(message);
                                return;
                            }
                            buffer.flip();
                        }
                        // A negative read means the peer closed the stream. The channel is
                        // closed and code 206 is reported.
                        if (readSize < 0) {
                            Logger.error(TAG, "readsize:" + readSize);
                            closeChannel();
                            if (handler != null) {
                                Message message = handler.obtainMessage(206, 0, 0, Integer.valueOf(0));
                                handler.sendMessage(message);
                            }
                            EventBus.getDefault().post(new MessageEvent(2, 206, moduleCode, commandCode, ""));
                            return;
                        } else if (readSize > 0) {
                            sleep = false;
                            Logger.info(TAG, "read size--->" + readSize);
                            lastErrorTime = -1;

                            // If the new bytes would overflow the 18200-byte buffer, the
                            // connection is dropped with code 206 instead of losing data.
                            if (receiveLength + readSize > receiveBuffer.length) {
                                closeChannel();
                                if (handler != null) {
                                    Message message = handler.obtainMessage(206, 0, 0, Integer.valueOf(0));
                                    handler.sendMessage(message);
                                }
                                return;
                            }

                            buffer.get(receiveBuffer, receiveLength, readSize);
                            receiveLength += readSize;
                            boolean parseError = false;
                            // 判断数据是否够大1请求包
                            while (running) {
                                hasResult = false;
                                int parseLength = parseResponse(receiveBuffer, receiveLength);
                                if (parseLength < 0) {
                                    // 数据解析错误
                                    Logger.error(TAG, "解析数据错误");
                                    parseError = true;
                                    break;
                                } else if (parseLength > 0) {
                                    // Handler messages carry resultCode as what, commandCode as
                                    // arg1, moduleCode as arg2 and the result object.
                                    if (hasResult && handler != null) {
                                        message = handler.obtainMessage(resultCode, commandCode, moduleCode, result);
                                        handler.sendMessage(message);
                                    }
                                    if (hasResult) {
                                        EventBus.getDefault().post(new MessageEvent(2, resultCode, moduleCode, commandCode, result));
                                    }
                                    // 缩小缓存
                                    int last = receiveLength - parseLength;
                                    if (last > 0) {
                                        System.arraycopy(receiveBuffer, parseLength, receiveBuffer, 0, last);
                                        receiveLength = last;
                                    } else {
                                        receiveLength = 0;
                                    }
                                } else {
                                    // 需要读去更多的资料
                                    break;
                                }
                            }
                            // Any negative parse result ends the connection. The stream position
                            // is unknown after a bad frame, so later bytes cannot be framed.
                            if (parseError) {
                                Logger.error(TAG, "网络连接断开");
                                closeChannel();
                                if (handler != null) {
                                    Message message = handler.obtainMessage(206, 0, 0, Integer.valueOf(0));
                                    handler.sendMessage(message);
                                }
                                EventBus.getDefault().post(new MessageEvent(2, 206, moduleCode, commandCode, ""));
                                return;
                            }
                        }

                    } catch (Exception e) {
                        Logger.error(TAG, e.toString());
                        Logger.error(TAG, "recieve: " + e.getMessage());
                        closeChannel();
                        if (handler != null) {
                            Message message = handler.obtainMessage(206, 0, 0, Integer.valueOf(0));
                            handler.sendMessage(message);
                        }
                        EventBus.getDefault().post(new MessageEvent(2, 206, moduleCode, commandCode, ""));
                    }
                }// end if
                if (sleep) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
                }
            }// end while
        }
    }// end SocketThread

    /**
     * Replaces any existing SocketThread, then connects. On success it hands the channel to the
     * new thread. On failure it calls closeConnect and reports 206.
     */
    private class ConnectThread extends Thread {
        public ConnectThread() {
        }

        @Override
        public void run() {
            // Try connect to server
            if (socketThread == null || !socketThread.running) {
                socketThread = new SocketThread();
                socketThread.running = true;
                socketThread.start();
            } else {
                socketThread.closeChannel();
                socketThread.running = false;
                socketThread.resetSendBuffer();
                socketThread = new SocketThread();
                socketThread.running = true;
                socketThread.start();
            }


            if (!isConnected()) {
                // Tries the stored addresses with a limit of 20000. The address reported in
                // connectResult is recorded on the app even when the connection fails.
                AddressConnector addressConnector = new AddressConnector();
                addressConnector.setAddresses(addresses, addressCount);
                ConnectResult connectResult = new ConnectResult();
                boolean result = addressConnector.connect(connectResult, 20000);
                app.mConnectAddress.address = connectResult.address;
                addressConnector.close();

                if (!result || connectResult.channel == null) {
                    Logger.error(TAG, "Connect Failed!");
                    closeConnect();
                    if (handler != null) {
                        Message message = handler.obtainMessage(206, 0, 0, Integer.valueOf(0));
                        handler.sendMessage(message);
                    }
                    EventBus.getDefault().post(new MessageEvent(2, 206, moduleCode, 0, ""));
                    return;
                } else {
                    synchronized (this) {
                        socketThread.channel = connectResult.channel;
                    }
                }
            } else {
                Logger.info(TAG, "run--->IsConnected() = " + isConnected());
            }
            Logger.info(TAG, "初始SocketChannel成功");

            return;
        }
    }
}
