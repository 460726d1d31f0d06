/*
 * Decodes replies for connection type 5, the handler TradeConnection builds for that type.
 * dispatchMessage routes each body by mainType and childType to small handlers, most of which
 * parse it into a RecordTable (unpack, seekFirst) or a RecordTable2 (readFrom, first) and post it
 * through postResult. Multi-part replies go through assemblePackage when head.unused is 1, through
 * handleMdbfPackage for 146 child types without their own case, and through a byte stream kept in
 * a field for the configuration file. The [146,0] reply writes into cryptKey, which decodeFrame
 * uses for later frames. The [146,1] reply sets app.isgpReconnect, which GpNetHandler reads when
 * choosing how to send.
 */
package com.sellalia.common.net.frame.gp;

import com.sellalia.common.protocol.CryptoUtil;
import com.sellalia.common.protocol.PacketHeader;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.net.protocol.PacketDispatcher;
import com.sellalia.common.net.frame.FrameHandler;
import com.sellalia.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class GpFrameHandler extends FrameHandler {

    /**
     * The log tag is PacketDispatcher's simple name rather than this class's.
     */
    private static final String TAG = PacketDispatcher.class.getSimpleName();
    /**
     * Holds configuration-file parts between frames; it is replaced on each part 0 and not cleared
     * after saving.
     */
    private ByteArrayOutputStream outputStream;

    public GpFrameHandler(int connType, String stickyKey) {
        super(connType, stickyKey);
    }

    @Override
    public void dispatchMessage(PacketHeader head, byte[] obuf, int obuflen) {
        // Frames with unused set to 1 skip the type switch and are assembled as a multi-part
        // RecordTable2.
        if(head.unused == 1) {
            Logger.warn("head.Unused");
            assemblePackage(obuf, obuflen, head);
            return;
        }
        switch (head.mainType) {
            // Cases 6 and 3 fall through: a [6,0] frame reaches handleMsg0300, and [3,34] or
            // [6,34] reach handleMsg0122, while [6,2] runs handleMsg0602 and then matches nothing
            // else.
            case 6:
                if (head.childType == 2) {
                    handleMsg0602(obuf, obuflen, head);
                }
                // 继续按主类型3、1处理
            case 3:
                if (head.childType == 0) {
                    handleMsg0300(obuf, obuflen, head);
                }
                // 继续按主类型1处理
            case 1:
                switch (head.childType) {
                    case 34:
                        handleMsg0122(obuf, obuflen, head);
                        break;
                    case 36:
                        handleMsg0124(obuf, obuflen, head);
                        break;
                    case 37:
                        handleMsg0125(obuf, obuflen, head);
                        break;
                    case 39:
                        handleMsg0127(obuf, obuflen, head);
                        break;
                    default:
                        break;
                }
                break;
            case 146:
                switch (head.childType) {
                    case 0:
                        handleRandStr(obuf, obuflen, head);
                        break;
                    case 1://[146,1]补登应答
                        // The flag is set before the reply is parsed, so it stays true even if
                        // parsing throws.
                        app.isgpReconnect = true;
                        handleReconnect(obuf, obuflen, head);
                        break;
                    case 2:
                        handleQuery146(obuf, obuflen, head);
                        break;
                    case 10://查询持仓
                        handleStockHolding(obuf, obuflen, head);
                        break;
                    case 17://获取交易配置信息文件
                        saveConfigFile(obuf, obuflen, head);
                        break;
                    case 26:
                        handleQuery26(obuf, obuflen, head);
                        break;
                    case 27:
                        handleMsg146_27(obuf, obuflen, head);
                        break;
                    case 28:
                        handleMsg146_28(obuf, obuflen, head);
                        break;
                    case 40:
                        handleMsg146_40(obuf, obuflen, head);
                        break;
                    case 41:
                        handleMsg146_41(obuf, obuflen, head);
                        break;
                    case 43:
                        handleMsg146_43(obuf, obuflen, head);
                        break;
                    case 44:
                        handleMsg146_44(obuf, obuflen, head);
                        break;
                    default:
                        // Child types of 146 without a case are treated as parts of a multi-part
                        // RecordTable.
                        handleMdbfPackage(obuf, obuflen, head);
                        break;
                }
                break;
            case 150:
                switch (head.childType) {
                    case 121:
                        handleMsg150_121(obuf, obuflen, head);
                        break;
                    case 122:
                        handleMsg150_122(obuf, obuflen, head);
                        break;
                    default:
                        break;
                }
                break;
            // Other main types, like unlisted 150 child types, are dropped without logging.
            default:
                break;
        }
    }

    private void handleRandStr(byte[] body, int size, PacketHeader head) {
        RecordTable mdbf = new RecordTable();
        mdbf.unpack(body, 0, size);
        mdbf.seekFirst();
        String dynamicStr = mdbf.getString(21);
        Logger.debug("randstr received");
        // Column 21 of the first row supplies the string passed to deriveKey along with cryptKey;
        // byte 16 is then zeroed, so cryptKey needs at least 17 elements. Because cryptKey is the
        // client's own array, these writes affect the key decodeFrame reads for later frames.
        CryptoUtil.deriveKey(dynamicStr.getBytes(), dynamicStr.length(), cryptKey, 16);
        cryptKey[16] = 0;
        if (app.mConnectAddress != null) {
            // Column 20 is stored as the server info that TradeConnection clears on disconnect.
            app.mConnectAddress.gpServerInfo = mdbf.getString(20);//股票连接成功 当前服务器返回的IP
        }
        postResult(mdbf, head);
    }

    private void handleReconnect(byte[] body, int size, PacketHeader head) {
        RecordTable gp = new RecordTable();
        // The body holds two tables back to back, and unpack's return is used as the offset of the
        // second. For example, a first table taking 120 of 300 bytes leaves the second at offset
        // 120 with 180 bytes. Only the first table is posted.
        int arrayCount = gp.unpack(body, 0, size);
        gp.unpack(body, 0, size);
        gp.seekFirst();
        app.gpAccountInfo.readBasicInfo(gp);
        printMdbf(gp);
        RecordTable gpstock = new RecordTable();
        gpstock.unpack(body, arrayCount, size - arrayCount);
        app.gpAccountInfo.readShareholders(gpstock);
        printMdbf(gp);
        postResult(gp, head);
    }

    private void handleMsg0602(byte[] body, int size, PacketHeader head) {
        // Parsed tables are rewound before posting, so receivers read them from the start.
        RecordTable2 mdbf = new RecordTable2();
        mdbf.readFrom(body, 0, size);
        mdbf.first();
        postResult(mdbf, head);
        Logger.warn(TAG, "0602:" + mdbf);
    }

    private void handleMsg0300(byte[] body, int size, PacketHeader head) {
        RecordTable2 mdbf = new RecordTable2();
        mdbf.readFrom(body, 0, size);
        mdbf.first();
        postResult(mdbf, head);
        Logger.warn(TAG, "0300:" + mdbf);
    }

    private void saveConfigFile(byte[] src, int size, PacketHeader head) {
        Logger.warn("//获取交易配置信息文件:"
                , "starthead.PackageNum==" + head.packageNum
                        + "head.PackageNo==" + head.packageNo);
        // Parts are collected only when the file spans several frames; part 0 opens a new stream
        // and each part appends its first size bytes.
        if (head.packageNum > 1) {
            if (head.packageNo == 0) {
                outputStream = new ByteArrayOutputStream();
            }
            if (outputStream != null) {
                outputStream.write(src, 0, size);
            }
        }
        // The file is written on the last part, e.g. on part 2 when packageNum is 3, and a
        // single-part file skips the stream. Nothing is posted for this reply.
        if (head.packageNo + 1 == head.packageNum) {
            // A single-part file is saved from the first size bytes of src.
            if (head.packageNum == 1) {
                app.saveConfigFile("src/opguojin/assets/trade_server.ini", Arrays.copyOf(src, size));
            } else {
                if (outputStream != null) {
                    app.saveConfigFile("src/opguojin/assets/trade_server.ini", outputStream.toByteArray());
                }
            }
        }
    }

    private void handleQuery146(byte[] body, int size, PacketHeader header) {
        RecordTable mdbf = new RecordTable();
        mdbf.unpack(body, 0, size);
        mdbf.seekFirst();
        postResult(mdbf, header);
        Logger.debug(TAG, "146_2:" + mdbf);
    }//end handleQuery146() method

    private void handleStockHolding(byte[] src, int len, PacketHeader head) {
        Logger.debug("查询股票持仓应答", "action".toString());
        RecordTable mdbf = new RecordTable();
        mdbf.unpack(src, 0, len);
        mdbf.seekFirst();
        postResult(mdbf, head);
        Logger.debug(TAG, "146_10:" + mdbf);
    }

    private void handleQuery26(byte[] body, int size, PacketHeader header) {
        RecordTable mdbf = new RecordTable();
        mdbf.unpack(body, 0, size);
        mdbf.seekFirst();
        int serialno = mdbf.getInt(23);
        // Posts the boxed int from column 23, not the table.
        postResult(serialno, header);
        Logger.warn(TAG, "146_26:" + serialno);
    }

    private void handleMsg146_27(byte[] body, int size, PacketHeader header) {
        RecordTable mdbf = new RecordTable();
        mdbf.unpack(body, 0, size);
        mdbf.seekFirst();
        postResult(mdbf, header);
        Logger.warn(TAG, "146_27:" + mdbf);
    }//end handleMsg146_27() method

    private void handleMsg146_28(byte[] src, int size, PacketHeader head) {
        RecordTable mdbf = new RecordTable();
        mdbf.unpack(src, 0, size);
        mdbf.seekFirst();
        postResult(mdbf, head);
        Logger.warn(TAG, "146_28:" + mdbf);
    }

    private void handleMsg146_40(byte[] src, int size, PacketHeader head) {
        RecordTable mdbf = new RecordTable();
        mdbf.unpack(src, 0, size);
        mdbf.seekFirst();
        postResult(mdbf, head);
        Logger.warn(TAG, "146_40:" + mdbf);
    }

    private void handleMsg146_43(byte[] src, int size, PacketHeader head) {
        RecordTable mdbf = new RecordTable();
        mdbf.unpack(src, 0, size);
        mdbf.seekFirst();
        postResult(mdbf, head);
        Logger.warn(TAG, "146_40:" + mdbf);
    }

    private void handleMsg146_41(byte[] src, int size, PacketHeader head) {
        RecordTable mdbf = new RecordTable();
        mdbf.unpack(src, 0, size);
        mdbf.seekFirst();
        postResult(mdbf, head);
        Logger.warn(TAG, "146_40:" + mdbf);
    }

    private void handleMsg146_44(byte[] src, int size, PacketHeader head) {
        RecordTable mdbf = new RecordTable();
        mdbf.unpack(src, 0, size);
        mdbf.seekFirst();
        postResult(mdbf, head);
        Logger.warn(TAG, "146_44:" + mdbf);
    }

    private void handleMsg0124(byte[] src, int size, PacketHeader head) {
        RecordTable2 mdbf = new RecordTable2();
        mdbf.readFrom(src, 0, size);
        mdbf.first();
        postResult(src, head);
        Logger.warn(TAG, "0124:" + mdbf);
    }

    private void handleMsg0125(byte[] src, int size, PacketHeader head) {
        RecordTable2 mdbf = new RecordTable2();
        mdbf.readFrom(src, 0, size);
        mdbf.first();
        postResult(mdbf, head);
        Logger.warn(TAG, "0125:" + mdbf);
    }

    private void handleMsg0127(byte[] src, int size, PacketHeader head) {
        RecordTable2 mdbf = new RecordTable2();
        mdbf.readFrom(src, 0, size);
        mdbf.first();
        postResult(mdbf, head);
        Logger.warn(TAG, "0127:" + mdbf);
    }

    private void handleMsg0122(byte[] src, int len, PacketHeader head) {
        RecordTable2 mdbf = new RecordTable2();
        mdbf.readFrom(src, 0, len);
        mdbf.first();
        postResult(mdbf, head);
        Logger.warn(TAG, "0122:" + mdbf);
    }

    private void handleMsg150_121(byte[] src, int len, PacketHeader head) {
        RecordTable mdbf = new RecordTable();
        mdbf.unpack(src, 0, len);
        mdbf.seekFirst();
        postResult(mdbf, head);
        Logger.debug(TAG, "150_121:" + mdbf);
    }

    private void handleMsg150_122(byte[] src, int len, PacketHeader head) {
        RecordTable mdbf = new RecordTable();
        mdbf.unpack(src, 0, len);
        mdbf.seekFirst();
        postResult(mdbf, head);
        Logger.debug(TAG, "150_122:" + mdbf);
    }//end handleMsg150_122() method
}
