/*
 * Turns one raw frame from a trade connection into a posted result. decodeFrame validates the
 * 16-byte header through FrameChecker, decrypts the body in place when head.crypt is 1, and
 * decompresses it when head.zip is 1. It then either posts an error string or passes the body to
 * the subclass's dispatchMessage. Subclasses collect multi-part record tables with assemblePackage
 * or handleMdbfPackage, which keep the table in progress in an instance field until its last part,
 * so the parts of one reply must not interleave with another. postResult delivers each result to
 * the sticky channel, the client's Android Handler and the default EventBus, in that order.
 */
package com.sellalia.common.net.frame;

import android.os.Message;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.message.MessageEvent;
import com.sellalia.common.protocol.CryptoUtil;
import com.sellalia.common.protocol.FrameChecker;
import com.sellalia.common.protocol.LzwDecoder;
import com.sellalia.common.protocol.PacketHeader;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.connection.ConnectionManager;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;
import com.livedata.bus.ChannelRegistry;

import org.greenrobot.eventbus.EventBus;

public abstract class FrameHandler{
    /**
     * Static, so every constructor call overwrites it for all instances with the simple name of
     * the subclass just built.
     */
    private static String TAG;
    public QlMobileApp app = QlMobileApp.getInstance();

    public String stickyKey;
    public int connType;
    /**
     * decodeFrame assigns this by reference from the app's client for connType 4 or 5, so in-place
     * writes to this array (as in GpFrameHandler.handleRandStr) reach that client's key too; other
     * connType values keep whatever was last set.
     */
    public byte[] cryptKey;
    public LzwDecoder session;

    /**
     * Table in progress for handleMdbfPackage; it is null between replies and reset after the last
     * part is posted.
     */
    private RecordTable mdbfReader;
    /**
     * Table in progress for assemblePackage; it is null between replies.
     */
    private RecordTable2 mdbfWriter = null;

    public FrameHandler(int connType, String stickyKey) {
        TAG = getClass().getSimpleName();
        this.stickyKey = stickyKey;
        this.connType = connType;
    }

    public void decodeFrame(byte[] msg) {
        // The key and decompressor are re-read on every frame, so a key changed while handling one
        // frame applies to the next.
        if (connType == 4) {
            cryptKey = QlMobileApp.getInstance().mTradeqqNet.cryptKey;
            session = QlMobileApp.getInstance().mTradeqqNet.decompressor;
        } else if (connType == 5) {
            cryptKey = QlMobileApp.getInstance().mTradegpNet.key;
            session = QlMobileApp.getInstance().mTradegpNet.zipper;
        }

        // 帧头长度为16字节
        if (msg != null && msg.length >= 16) {
            final int size = msg.length;
            PacketHeader head = new PacketHeader();
            // checkFrame fills head. A negative result is logged and dropped, zero is dropped
            // silently, and only a positive result goes on to be decoded.
            int ret = FrameChecker.checkFrame(msg, size, head);
            if(ret < 0) {
                Logger.debug("trade", "CheckData Error!!! ret = " + ret);
                return;
            }
            if(ret == 0) {
                return;
            }
            byte[] key = cryptKey;
            int BufLen = 0;
            BufLen = head.bodyLength;
            // The body must fit both in the bytes received after the header and in the 9100-byte
            // output buffer; a 100-byte frame, for example, allows a bodyLength of at most 84.
            if (BufLen < 0 || BufLen > size - 16 || BufLen > 9100) {
                Logger.debug("trade", "head.bodyLength out of range: " + BufLen);
                return;
            }
            int dataLen;

            /////////////// 解密 /////////////////
            if (head.crypt == 1) {
                // Decrypts in place: source and target are both msg from offset 16, so the copies
                // below read plaintext. A negative return is a failure.
                int obuflen = CryptoUtil.crypt(msg, 16,
                        head.bodyLength, msg, 16,
                        head.bodyLength, key);
                if(obuflen < 0) {
                    Logger.debug("trade", "Decrypt Error! " + obuflen);
                    return;
                }
                dataLen = obuflen;
            } else {
                if(head.crypt == 0) {
                    dataLen = head.bodyLength;
                } else {
                    Logger.debug("trade", "head.crypt not support...");
                    return;
                }
            }

            /////////////// 解压 /////////////////
            byte[] obuf = new byte[9100];
            if (head.zip == 1) {
                byte[] tempbuf = new byte[BufLen+ 100];
                System.arraycopy(msg, 16, tempbuf, 0,
                        BufLen);
                // Output is capped at 9000 bytes, and a result of zero also counts as failure.
                // dataLen from decryption is kept only for uncompressed bodies, while both copies
                // move bodyLength bytes from msg.
                int obuflen = session.decompress(tempbuf, BufLen, obuf, 9000);
                if(obuflen <= 0) {
                    Logger.debug("trade", "ExpandBuf Error!!!");
                    return;
                }
                dataLen = obuflen;
            } else {
                if (head.zip == 0) {
                    System.arraycopy(msg, 16, obuf, 0,
                            BufLen);
                } else {
                    Logger.debug("trade", "head.zip not support...");
                    return;
                }
            }

            /////////////// 解释 /////////////////
            if(head.errorFlag == 1) {
                String result = QuoteUtils.decodeString(obuf, 0, BufLen);
                postResult(result, head);
            } else {
                dispatchMessage(head, obuf, dataLen);
            }
        } else {
            Logger.debug(TAG, "size < MC_FrameHead_LEN!");
        }
    }

    /**
     * data is the 9100-byte buffer, and only its first len bytes are valid.
     */
    public abstract void dispatchMessage(PacketHeader header, byte[] data, int len);

    /**
     * 组装分包
     */
    public void assemblePackage(byte[] body, int size, PacketHeader header) {
        // The first part builds the table with readFrom and later parts append with mergeFrom.
        // After each part the table is rewound and posted once size() equals getHeaderValue().
        // With a header value of 30, for example, a first part giving 20 posts nothing, and a
        // second bringing it to 30 posts and resets the field; until then the next call merges
        // into the same table.
        if (mdbfWriter == null) {
            mdbfWriter = new RecordTable2();
            mdbfWriter.readFrom(body, 0, size);
        } else {
            mdbfWriter.mergeFrom(body, 0, size);
        }
        mdbfWriter.first();
        if (mdbfWriter.size() == mdbfWriter.getHeaderValue()) {
            postResult(mdbfWriter, header);
            mdbfWriter = null;
        }
    }

    /**
     * 按分包序号拼接MDBF数据，收到最后一包后投递结果
     */
    public void handleMdbfPackage(byte[] body, int size, PacketHeader header) {
        Logger.debug(TAG, "ChildType =" + header.childType + " MainType=" + header.mainType);
        // Part 0 unpacks into the table and later parts merge into it. The table is posted and
        // cleared when packageNo is packageNum - 1, e.g. on part 2 of 3. An exception is logged
        // and swallowed, leaving the partial table in place for later parts.
        try {
            if (mdbfReader == null)
                mdbfReader = new RecordTable();
            Logger.debug(TAG, "[" + header.mainType + "," + header.childType + "]"
                    + "PackageNum:" + header.packageNum + " PackageNo:" + header.packageNo + "  PackageSize:" + header.bodyLength);
            // 加入 Buffer
            if (header.packageNo == 0) {
                mdbfReader.unpack(body, 0, body.length);
            } else {
                mdbfReader.merge(body, 0, body.length);
            }
            if (header.packageNo == (header.packageNum - 1)) {
                postResult(mdbfReader, header);
                mdbfReader = null;
            }

        } catch (Exception e) {
            Logger.warn(TAG,"reponse_MDBF--->" + e.toString());
        }
    }

    public void printMdbf(RecordTable mdbf) {
        if(mdbf == null) return;
        Logger.debug("trade", "print_MDBF");
        for (int i = 0; i < mdbf.size(); i++) {
            // The return value is ignored; each row's line is built from getString for every
            // column key.
            mdbf.getTailInt(i);
            String line = new String();
            for (int j = 0; j < mdbf.getColumnCount(); j++)
                line += mdbf.getString(mdbf.getColumnKey(j)) + ", ";
            Logger.info("trade", line);
        }
    }

    public void postResult(Object obj, PacketHeader head) {
        // The code is 102 when errorFlag is 1 and 100 otherwise; childType goes in arg1 and
        // mainType in arg2.
        int code = head.errorFlag == 1 ? 102
                : 100;
        MessageEvent msgEvent = new MessageEvent.Builder()
                .setPageId(head.pageId)
                .setCode(code)
                .setArg1(head.childType)
                .setArg2(head.mainType)
                .setObj(obj)
                .setCategory(connType)
                .build();

        ChannelRegistry.get()
                .with(stickyKey, MessageEvent.class)
                .post(msgEvent);

        // Delivery to the protocol client's Handler happens only when one has been set through
        // setHandler.
        if(ConnectionManager.getInstance().getProtocolClient(connType).getHandler()!=null) {
            ConnectionManager.getInstance().getProtocolClient(connType).getHandler().sendMessage(msgEvent.message);
        }

        Message msg = msgEvent.message;
        // The same what, arg1, arg2 and obj are posted again on the default EventBus.
        postEvent(msg.what, msg.arg1, msg.arg2, msg.obj);
    }

    private void postEvent(int messageCode, int subCode, int posid, Object obj) {
        Message message = new Message();
        message.what = messageCode;
        message.arg1 = subCode;
        message.arg2 = posid;
        message.obj = obj;
        // The wrapper receives posid before subCode, the reverse of this method's parameter order.
        EventBus.getDefault().post(new com.sellalia.common.base.MessageEvent(1, messageCode, posid, subCode, obj, message));
    }
}
