/*
 * Decodes trade replies after framing and routes each one to a handler by the header's main and
 * child type. Most handlers unpack the payload into a RecordTable or RecordTable2, move to the
 * first row and pass the result to the inherited postResult. Frames whose unused flag is 1 bypass
 * the switch and go to the combination list, the result flag or the inherited assemblePackage.
 * Some replies also change shared state: the inherited cryptKey, fields on the inherited app, and
 * a buffer that joins a multi-frame server configuration before it is saved.
 */
package com.sellalia.common.net.packet.handler;

import com.sellalia.common.bean.CdItem;
import com.sellalia.common.bean.CdList;
import com.sellalia.common.bean.RangeItem;
import com.sellalia.common.bean.SimpleItem;
import com.sellalia.common.protocol.CryptoUtil;
import com.sellalia.common.protocol.PacketHeader;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.net.frame.FrameHandler;
import com.sellalia.common.net.protocol.PacketDispatcher;
import com.sellalia.options.activity.GroupDepositActivity;
import com.sellalia.options.fragment.CombinationFragment;
import com.sellalia.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TradeResponseHandler extends FrameHandler {

    /**
     * Built from PacketDispatcher's simple name, so these log lines appear under that name rather
     * than this class.
     */
    private static final String TAG = PacketDispatcher.class.getSimpleName();

    /**
     * Holds the frames of a multi-frame trade server configuration across calls. It is replaced
     * only when packageNo 0 arrives, so later frames are appended in the order they are received.
     */
    private ByteArrayOutputStream mByteArrayOutputStream;


    public TradeResponseHandler(int mPort, String mIP) {
        super(mPort, mIP);
    }

    /**
     * 业务分发
     *
     * @param head   帧头
     * @param data   数据
     * @param length 数据长度
     */
    @Override
    public void dispatchMessage(PacketHeader head, byte[] data, int length) {
        Logger.debug("我是数据", "MainType:" + head.mainType + "     ChildType:" + head.childType);
        // Frames flagged this way never reach the main switch. Child type 0x73 is handled here
        // only for the two known page ids. With any other page id it falls through the 0x02 check
        // to assemblePackage, as do all other main and child types.
        if (head.unused == 1) {
            Logger.verbose("head.Unused");
            if (head.mainType == 0x10) {
                if (head.childType == 0x73) {
                    if (head.pageId == CombinationFragment.targetType || head.pageId == GroupDepositActivity.TARGET_TYPE) {
                        handleCombinationList(data, length, head);// 组合单
                        return;
                    }
                }
                if (head.childType == 0x02) {
                    handleResultFlag(data, length, head);
                    return;
                }
            }
            assemblePackage(data, length, head);
            return;
        }
        switch (head.mainType) {
            case 0x00:
                break;
            case 0x92:
                switch (head.childType) {
                    // 连接地址
                    case 0:
                        handleConnectAddress(data, length, head);
                        break;
                    // 用户信息
                    case 1:
                        // The reconnect flag is set before the reply is parsed, and nothing in
                        // this class clears it.
                        app.isqqReconnect = true;
                        handleQqReconnect(data, length, head);
                        break;
                    case 2:
                        handleSessionLog(data, length, head);
                        break;
                    // 交易通道配置
                    case 0x11:
                        saveTradeServerConfig(data,length,head);
                        break;
                    case 0x22:
                        handleQuery122(data, length, head);
                        break;
                    case 0x24:
                        handleQuery124(data, length, head);
                        break;
                    case 0x25:
                        handleQuery125(data, length, head);
                        break;
                    case 0x27:
                        handleQuery127(data, length, head);
                        break;
                    case 0x28:
                        handleRecord40(data, length, head);
                        break;
                    case 0x29:
                        handleRecord41(data, length, head);
                        break;
                    case 0x2B:
                        handleRecord43(data, length, head);
                        break;
                    case 0x2C:
                        handleRecord44(data, length, head);
                        break;
                    case 0x49:
                        handleRecord73(data, length, head);
                        break;
                    case 0xD4:
                        // Page ids 21 and 22 are passed on as the item type. Any other page id
                        // gets the generic handling, the same as unlisted subtypes.
                        if (head.pageId == 21 || head.pageId == 22) {
                            handleTypedAction(data, length, head.pageId, head);
                        } else {
                            handleMdbfPackage(data, length, head);
                        }
                        break;
                    case 0xD5:
                        handleActionText(data, length, head);
                        break;
                    case 0xF3:
                        handleRecord243(data, length, head);
                        break;
                    case 0xFE:
                        handleRecord254(data, length, head);
                        break;

                    // Unlisted 0x92 subtypes get the generic handling. Main types other than 0x92
                    // and 0x96, including 0x00, are dropped without a result.
                    default:
                        handleMdbfPackage(data, length, head);
                        break;
                }
                break;
            case 0x96:
                switch (head.childType) {
                    case 0x79:
                        handleAccount121(data, length, head);
                        break;
                    case 0x7A:
                        handleAccount122(data, length, head);
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * 处理 主协议：0x0092 子协议：0x0000
     */
    private void handleConnectAddress(byte[] data, int length,
                                      PacketHeader head) {
        RecordTable record = new RecordTable();
        record.unpack(data, 0, length);

        record.seekFirst();

        // Field 21 of the first row is the input to key derivation. Field 20 is read further down.
        String pksecretkey = record.getString(21);
        // Derives the session key from field 21 into cryptKey (the client's 17-byte key array),
        // then writes a terminator at index 16.
        CryptoUtil.deriveKey(pksecretkey.getBytes(), pksecretkey.length(), cryptKey, 16);

        cryptKey[16] = '\0';

        // Server info is stored only when a connect address object already exists. The record is
        // posted either way.
        if (app.mConnectAddress != null) {
            app.mConnectAddress.qqServerInfo = record.getString(20);// 在线状态信息
        }

        postResult(record, head);
    }

    /**
     * 处理 主协议：0x0092 子协议：0x0001
     */
    private void handleQqReconnect(byte[] data, int length,
                                   PacketHeader head) {
        RecordTable record = new RecordTable();
        // 解析报文，并获得已解析部分的长度
        int packLen = record.unpack(data, 0, length);

        record.unpack(data, 0, length);
        record.seekFirst();

        app.qqAccountInfo.readBasicInfo(record);
        printMdbf(record);

        RecordTable shareholderRecord = new RecordTable();
        // The second table starts where the first one ended. For example, with length 300 and
        // packLen 120, it reads 180 bytes from offset 120.
        shareholderRecord.unpack(data, packLen, length - packLen);
        app.qqAccountInfo.readShareholders(shareholderRecord);
        printMdbf(record);

        // Only the first table is posted; the shareholder table goes only into the account info.
        postResult(record, head);
    }

    private void saveTradeServerConfig(byte[] data,int length,PacketHeader head){
        Logger.verbose("//获取交易配置信息文件:","starthead.PackageNum=="+head.packageNum +"head.PackageNo=="+head.packageNo);//包总数,包号
        // Multi-frame replies are buffered. If packageNo 0 never arrives, the buffer stays null
        // and those frames are ignored.
        if (head.packageNum > 1){
            if (head.packageNo == 0){
                mByteArrayOutputStream = new ByteArrayOutputStream();
            }

            if (mByteArrayOutputStream!=null) {
                mByteArrayOutputStream.write(data,0,length);
            }
        }


        // The file is written only when the last frame arrives. For example, packageNum 3 is
        // written on packageNo 2. A single-frame reply is written from the first length bytes of
        // data.
        if (head.packageNo+1 == head.packageNum) {
            // A single-frame reply skips the buffer and is copied straight from data.
            if (head.packageNum == 1) {
                app.saveConfigFile("src/opclient/assets/trade_server.ini",Arrays.copyOf(data,length));
            }else {
                if (mByteArrayOutputStream != null) {
                    app.saveConfigFile("src/opclient/assets/trade_server.ini",mByteArrayOutputStream.toByteArray());
                }
            }
        }
    }

    /**
     * 处理 主协议：0x0010 子协议：0x0073 查询组合单
     */
    private void handleCombinationList(byte[] data, int length,
                                       PacketHeader head) {
        RecordTable2 record = new RecordTable2();
        record.readFrom(data, 0, length);
        record.first();

        // The list is built and posted only when the header value matches the row count; otherwise
        // the reply produces no result.
        if (record.getHeaderValue() == record.size()) {
            CdList cdList = new CdList();
            List<CdItem> items = new ArrayList<CdItem>();
            // Because of the routing above, pageId here is one of the two target types, so count
            // carries that type rather than a row total.
            cdList.count = head.pageId;

            for (int i = 0; i < record.size(); i++) {
                try {
                    // The return value is discarded; the call is made once per row, before that
                    // row's fields are read.
                    record.getTailInt(i);
                    CdItem dt = new CdItem();
                    dt.serialNo = record.getInt(22);
                    dt.entrustNo = record.getString(24);// 委托号
                    dt.strategy = record.getString(1767);// 组合策略
                    dt.securityCode = record.getString(397);// 证券代码
                    dt.buySellFlag = record.getString(1737);// 买卖标记
                    dt.combFlag = record.getString(1738);// 组合标记
                    dt.coveredLockQty = record.getString(1739);// 备兑锁定数量
                    dt.coveredUsedQty = record.getString(1740);// 备兑已用数量
                    dt.coveredUnlockedQty = record.getString(1741);// 未锁备兑
                    dt.openCloseAfterExec = record.getString(1742);// 组合执行后开平
                    dt.currentEntrust = record.getInt(1743);// 本次委托
                    dt.reservedAmount = record.getString(1770);// 保留金额(cash
                    dt.unfilledQty = record.getString(1731);// 未成交数量
                    dt.filledQty = record.getString(1727);// 成交数量
                    dt.cancelledQty = record.getString(1728);// 撤单数量
                    dt.entrustTime = record.getInt(1744);// 委托时间
                    dt.entrustType = record.getInt(1730);// 委托类别
                    dt.entrustStatus = record.getString(1700);// 委托状态
                    dt.failReason = record.getString(1736);// 委托失败原因
                    dt.remark = record.getString(1732);// 备注（内容）
                    dt.remarkFailReason = record.getString(1733);// 备注（失败原因）
                    dt.source = record.getInt(1745);// 来源
                    dt.validEntrust = record.getInt(1735);// 有效委托[字段]
                    dt.closeMode = record.getString(1746);// 平仓方式
                    items.add(dt);
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }

            cdList.items = items;
            postResult(cdList, head);
        }
    }

    /**
     * 处理 主协议：0x0010 子协议：0x0002
     */
    private void handleResultFlag(byte[] data, int length,
                                  PacketHeader head) {
        RecordTable2 record = new RecordTable2();
        record.readFrom(data, 0, length);
        record.first();

        if (record.getHeaderValue() == record.size()) {
            RangeItem ri = new RangeItem();
            // start carries the page id from the header, and end carries field 187 of the first
            // row.
            ri.start = head.pageId;
            ri.end = record.getInt(187);
            postResult(ri, head);
        }
    }

    /**
     * 处理 主协议：0x0092 子协议：0x00D5 Action(文本)
     */
    private void handleActionText(byte[] data, int length,
                                  PacketHeader head) {
        Logger.verbose("146_213", "action");
        RecordTable record = new RecordTable();
        record.unpack(data, 0, length);

        record.seekFirst();
        // Only field 29 of the first row is posted, as a plain string.
        String action = record.getString(29);
        postResult(action, head);
        Logger.verbose("146_213:" + action);
    }

    /**
     * 处理 主协议：0x0092 子协议：0x00D4 Action
     */
    private void handleTypedAction(byte[] data, int length, byte type,
                                   PacketHeader head) {
        Logger.verbose("146_212", "action");
        RecordTable record = new RecordTable();
        record.unpack(data, 0, length);

        record.seekFirst();
        SimpleItem si = new SimpleItem();
        si.text = record.getString(27);
        // type is the header's page id, which dispatch limits to 21 or 22.
        si.type = type;
        postResult(si, head);
    }

    /**
     * 处理 主协议：0x0092 子协议：0x0002
     */
    private void handleSessionLog(byte[] data, int length,
                                  PacketHeader head) {
        RecordTable record = new RecordTable();
        record.unpack(data, 0, length);

        record.seekFirst();
        // Like the record handlers below, this posts the whole unpacked table positioned at its
        // first row.
        postResult(record, head);
        Logger.info(TAG, "146_2:" + record);
    }

    /**
     * 处理 主协议：0x0092 子协议：0x0028
     */
    private void handleRecord40(byte[] data, int length, PacketHeader head) {
        // Same pattern as the other 0x92 and 0x96 record handlers: unpack the full payload, seek
        // to the first row, and post the table unchanged.
        RecordTable record = new RecordTable();
        record.unpack(data, 0, length);
        record.seekFirst();
        postResult(record, head);
        Logger.verbose(TAG, "146_40:" + record);
    }


    /**
     * 处理 主协议：0x0092 子协议：0x002B
     */
    private void handleRecord43(byte[] data, int length, PacketHeader head) {
        RecordTable record = new RecordTable();
        record.unpack(data, 0, length);
        record.seekFirst();
        postResult(record, head);
        Logger.verbose(TAG, "146_40:" + record);
    }

    /**
     * 处理 主协议：0x0092 子协议：0x0029
     */
    private void handleRecord41(byte[] data, int length, PacketHeader head) {
        RecordTable record = new RecordTable();
        record.unpack(data, 0, length);
        record.seekFirst();
        postResult(record, head);
        Logger.verbose(TAG, "146_40:" + record);
    }

    /**
     * 处理 主协议：0x0092 子协议：0x002C
     */
    private void handleRecord44(byte[] data, int length, PacketHeader head) {
        RecordTable record = new RecordTable();
        record.unpack(data, 0, length);
        record.seekFirst();
        postResult(record, head);
        Logger.verbose(TAG, "146_44:" + record);
    }
    /**
     * 处理 主协议：0x0092 子协议：0x00FE
     */
    private void handleRecord254(byte[] data, int length, PacketHeader head) {
        RecordTable record = new RecordTable();
        record.unpack(data, 0, length);
        record.seekFirst();
        postResult(record, head);
        Logger.verbose(TAG, "146_254:" + record);
    }

    /**
     * 处理 主协议：0x0092 子协议：0x00F3
     */
    private void handleRecord243(byte[] data, int length, PacketHeader head) {
        // Uses the generic handling and then only logs.
        handleMdbfPackage(data, length, head);
        Logger.verbose(TAG, "response_146_243:");
    }
    /**
     * 处理 主协议：0x0092 子协议：0x0049
     */
    public void handleRecord73(byte[] data, int length, PacketHeader head) {
        // Public, unlike its sibling handlers, but the body follows the same unpack, seek and post
        // pattern.
        RecordTable record = new RecordTable();
        record.unpack(data, 0, length);
        record.seekFirst();
        postResult(record, head);
        Logger.verbose(TAG, "146_73:" + record);
    }

    /**
     * 处理 主协议：0x0092 子协议：0x0024
     */
    private void handleQuery124(byte[] data, int length, PacketHeader head) {
        RecordTable2 record = new RecordTable2();
        record.readFrom(data, 0, length);
        record.first();
        // Unlike the other queries, this posts the raw data array; the parsed record is used only
        // for the log line.
        postResult(data, head);
        Logger.verbose(TAG, "0124:" + record);
    }

    /**
     * 处理 主协议：0x0092 子协议：0x0025
     */
    private void handleQuery125(byte[] data, int length, PacketHeader head) {
        RecordTable2 record = new RecordTable2();
        record.readFrom(data, 0, length);
        record.first();
        // The RecordTable2 queries post the table after first(), leaving the reading of rows to
        // the receiver.
        postResult(record, head);
        Logger.verbose(TAG, "0125:" + record);
    }

    /**
     * 处理 主协议：0x0092 子协议：0x0027
     */
    private void handleQuery127(byte[] data, int length, PacketHeader head) {
        RecordTable2 record = new RecordTable2();
        record.readFrom(data, 0, length);
        record.first();
        postResult(record, head);
        Logger.verbose(TAG, "0127:" + record);
    }

    /**
     * 处理 主协议：0x0092 子协议：0x0022
     */
    private void handleQuery122(byte[] data, int length, PacketHeader head) {
        RecordTable2 record = new RecordTable2();
        record.readFrom(data, 0, length);
        record.first();
        postResult(record, head);
        Logger.verbose(TAG, "0122:" + record);
    }

    /**
     * 处理 主协议：0x0096 子协议：0x0079
     */
    private void handleAccount121(byte[] data, int length, PacketHeader head) {
        RecordTable record = new RecordTable();
        record.unpack(data, 0, length);
        record.seekFirst();
        postResult(record, head);
        // The 0x96 replies are logged at info level rather than verbose.
        Logger.info(TAG, "150_121:" + record);
    }

    /**
     * 处理 主协议：0x0096 子协议：0x007A
     */
    private void handleAccount122(byte[] data, int length, PacketHeader head) {
        RecordTable record = new RecordTable();
        record.unpack(data, 0, length);
        record.seekFirst();
        postResult(record, head);
        Logger.info(TAG, "150_122:" + record);
    }
}
