/*
 * Serializes client requests into a caller-supplied byte buffer: each pack method writes a
 * fixed-layout body starting 16 bytes past offset, then passes the end index to
 * FrameChecker.buildFrame with a group code (0x91, or 0xD for the statistics pair), a per-request
 * command code, seq, frameId and sessionId. Fixed-width string slots take the default-charset
 * bytes of a null-safe copy, cut to the slot size, and the index always advances by the full slot
 * width. Variable business blocks are written as a one-byte length followed by the bytes. Most
 * methods first compare the free space after offset with a size computed from the block lengths,
 * and return -1 without writing when it is smaller.
 */
package com.sellalia.common.protocol;

import android.text.TextUtils;
import android.util.Log;

import com.sellalia.common.bean.ConnectConfig;
import com.sellalia.common.bean.LoginInfo;
import com.sellalia.common.bean.OptionQueryBean;
import com.sellalia.common.bean.ProtocolHeader;
import com.sellalia.common.bean.UnderlyingItem;
import com.sellalia.common.bean.ShortItem;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.common.bean.StockParams;
import com.sellalia.common.bean.SymbolItem;
import com.sellalia.common.bean.TradeSettings;
import com.sellalia.common.bean.VersionInfo;
import com.sellalia.statistics.model.StatisticsRecord;
import com.sellalia.utils.Logger;
import com.sellalia.zhdc.ui.dialog.HoldingInfo;

import java.util.List;

public class PacketBuilder {
    /**
     * Used only by the log line in packHybjRequest.
     */
    private static final String LOG_TAG = "o";

    /**
     * Body: type at 16, account in 8 bytes at 17, flag1 at 25, flag2 at 26, count int at 27,
     * expiryDate int at 31, maxDuration short at 35, then a length byte and the data for each
     * block. With block lengths 3 and 2: length1 at 37, data1 at 38-40, length2 at 41, data2 at
     * 42-43, and index 44 goes to buildFrame as the end.
     */
    public static int packSubscribeRequest(int frameId, int sessionId, int seq, TradeSettings tradeSettings, int businessData1Len, byte[] businessData1, int businessData2Len, byte[] businessData2, byte[] buffer, int offset) {
        if (buffer.length - offset < businessData1Len + 28) {
            return -1;
        }
        int index = 16;
        buffer[offset + index] = tradeSettings.type;
        index += 1;
        byte[] accountBytes = nullToEmpty(tradeSettings.account).getBytes();
        ByteReader.writeBytes(buffer, offset + index, accountBytes, 0, Math.min(accountBytes.length, 8));
        index += 8;
        buffer[offset + index] = tradeSettings.flag1;
        // Each (index += n) inside a subscript or argument advances index before the write, so the
        // value lands at the new position; flag2 goes to 26 right after flag1 at 25.
        buffer[offset + (index += 1)] = tradeSettings.flag2;
        ByteReader.writeInt(buffer, offset + (index += 1), tradeSettings.count);
        ByteReader.writeInt(buffer, offset + (index += 4), tradeSettings.expiryDate);
        ByteReader.writeShort(buffer, offset + (index += 4), tradeSettings.maxDuration);

        // The (byte) cast keeps only the low 8 bits of the length, so a block over 255 bytes gets
        // a count that no longer matches its data; lengths above 127 read back negative as a Java
        // byte.
        buffer[offset + (index += 2)] = (byte) businessData1Len;
        ByteReader.writeBytes(buffer, offset + (index += 1), businessData1, 0, businessData1Len);
        buffer[offset + (index += businessData1Len)] = (byte) businessData2Len;
        ByteReader.writeBytes(buffer, offset + (index += 1), businessData2, 0, businessData2Len);
        index += businessData2Len;

        // index here is the frame end relative to offset, and it includes the 16 leading bytes
        // that this method does not write.
        return FrameChecker.buildFrame(0x91, 0x20, seq, frameId, sessionId, buffer, offset, index, 0);
    }

    /**
     * Body: type at 16, code in 8 bytes at 17, a short at 25, the length byte at 27 and data from
     * 28. A block of n bytes therefore ends at 28 + n, exactly the size the guard demands.
     */
    public static int packShortCodeRequest(int frameId, int sessionId, int seq, SymbolItem symbolItem, int businessData1Len, byte[] businessData1, byte[] buffer, int offset) {
        if (buffer.length - offset < 28 + businessData1Len * 1) {
            return -1;
        }
        int index = 16;
        buffer[offset + index] = symbolItem.type;
        index += 1;
        byte[] codeBytes = nullToEmpty(symbolItem.code).getBytes();
        ByteReader.writeBytes(buffer, offset + index, codeBytes, 0, Math.min(codeBytes.length, 8));
        index += 8;
        // shortValue is a boxed number, so calling shortValue() on a null field throws
        // NullPointerException after type and code are already written.
        ByteReader.writeShort(buffer, offset + index, symbolItem.shortValue.shortValue());
        index += 2;

        buffer[offset + index] = (byte) businessData1Len;
        index += 1;
        ByteReader.writeBytes(buffer, offset + index, businessData1, 0, businessData1Len);
        index += businessData1Len;

        return FrameChecker.buildFrame(0x91, 0x21, seq, frameId, sessionId, buffer, offset, index, 0);
    }

    /**
     * Body: type at 16, code at 17-24, flag at 25, startDate int at 26, endDate int at 30,
     * maxQuantity short at 34, level at 36.
     */
    public static int packOrderRequest(int frameId, int sessionId, int seq, StockParams stockParams, int businessData1Len, byte[] businessData1, byte[] buffer, int offset) {
        if (buffer.length - offset < 49 + businessData1Len * 1) {
            return -1;
        }
        int index = 16;
        buffer[offset + index] = stockParams.type;
        index += 1;
        byte[] codeBytes = nullToEmpty(stockParams.code).getBytes();
        ByteReader.writeBytes(buffer, offset + index, codeBytes, 0, Math.min(codeBytes.length, 8));
        index += 8;
        buffer[offset + index] = stockParams.flag;
        ByteReader.writeInt(buffer, offset + (index += 1), stockParams.startDate);
        ByteReader.writeInt(buffer, offset + (index += 4), stockParams.endDate);
        ByteReader.writeShort(buffer, offset + (index += 4), stockParams.maxQuantity);
        buffer[offset + (index += 2)] = stockParams.level;
        // bytes up to offset 48 are left untouched
        index += 12;

        buffer[offset + index] = (byte) businessData1Len;
        index += 1;
        ByteReader.writeBytes(buffer, offset + index, businessData1, 0, businessData1Len);
        index += businessData1Len;

        return FrameChecker.buildFrame(0x91, 0x10, seq, frameId, sessionId, buffer, offset, index, 0);
    }

    /**
     * Same body layout as packShortCodeRequest (type, 8-byte code, short, length-prefixed block
     * ending at 28 + n), sent with command 0xE instead of 0x21.
     */
    public static int packCancelRequest(int frameId, int sessionId, int seq, ShortItem shortItem, int businessData1Len, byte[] businessData1, byte[] buffer, int offset) {
        if (buffer.length - offset < 28 + businessData1Len * 1) {
            return -1;
        }
        int index = 16;
        buffer[offset + index] = shortItem.type;
        index += 1;
        byte[] codeBytes = nullToEmpty(shortItem.code).getBytes();
        ByteReader.writeBytes(buffer, offset + index, codeBytes, 0, Math.min(codeBytes.length, 8));
        index += 8;
        ByteReader.writeShort(buffer, offset + index, shortItem.shortValue.shortValue());
        index += 2;

        buffer[offset + index] = (byte) businessData1Len;
        index += 1;
        ByteReader.writeBytes(buffer, offset + index, businessData1, 0, businessData1Len);
        index += businessData1Len;

        return FrameChecker.buildFrame(0x91, 0xE, seq, frameId, sessionId, buffer, offset, index, 0);
    }

    /**
     * Body: flag at 16, data in a 20-byte slot at 17-36, reserved short at 37, retryCount short at
     * 39.
     */
    public static int packQueryRequest(int frameId, int sessionId, int seq, ConnectConfig config, int businessData1Len, byte[] businessData1, byte[] buffer, int offset) {
        if (buffer.length - offset < 49 + businessData1Len * 1) {
            return -1;
        }
        int index = 16;
        buffer[offset + index] = config.flag;
        index += 1;
        byte[] dataBytes = nullToEmpty(config.data).getBytes();
        // Like the other string fields this copies at most 20 bytes, cut to the length of the
        // 20-byte slot.
        ByteReader.writeBytes(buffer, offset + index, dataBytes, 0, Math.min(dataBytes.length, 20));
        index += 20;
        ByteReader.writeShort(buffer, offset + index, config.reserved);
        index += 2;
        ByteReader.writeShort(buffer, offset + index, config.retryCount);
        // Advancing 9 covers the 2-byte retryCount plus 7 unwritten bytes (41-47). The length byte
        // then sits at 48 and the data at 49, matching the 49 + n guard.
        index += 9;

        buffer[offset + index] = (byte) businessData1Len;
        index += 1;
        ByteReader.writeBytes(buffer, offset + index, businessData1, 0, businessData1Len);
        index += businessData1Len;

        return FrameChecker.buildFrame(0x91, 0x1D, seq, frameId, sessionId, buffer, offset, index, 0);
    }

    /**
     * Body: market at 16 and code at 17-24, then one byte each at 25-30 for direction, expiryDate,
     * volatility, activity, filterFlag and sortCategory. startPosition is a short at 31 and
     * requestCount a short at 33.
     */
    public static int packHybjRequest(int frameId, int sessionId, int seq, OptionQueryBean optionQueryBean, int businessData1Len, byte[] businessData1, int businessData2Len, byte[] businessData2, byte[] buffer, int offset) {
        if (buffer.length - offset < 49 + 1 + businessData1Len * 1 + businessData2Len * 1) {
            return -1;
        }
        int index = 16;
        buffer[offset + index] = optionQueryBean.market;
        index += 1;
        // A null or empty code is only logged and its 8-byte slot is not written. index still
        // moves past the slot, so the later fields keep their positions.
        if (TextUtils.isEmpty(optionQueryBean.code)) {
            Log.i(LOG_TAG, "requestPackage_28: mHybjBean.code is null");
        } else {
            byte[] codeBytes = nullToEmpty(optionQueryBean.code).getBytes();
            ByteReader.writeBytes(buffer, offset + index, codeBytes, 0, Math.min(codeBytes.length, 8));
        }
        index += 8;
        buffer[offset + index] = optionQueryBean.direction;
        buffer[offset + (index += 1)] = optionQueryBean.expiryDate;
        buffer[offset + (index += 1)] = optionQueryBean.volatility;
        buffer[offset + (index += 1)] = optionQueryBean.activity;
        buffer[offset + (index += 1)] = optionQueryBean.filterFlag;
        buffer[offset + (index += 1)] = optionQueryBean.sortCategory;
        ByteReader.writeShort(buffer, offset + (index += 1), optionQueryBean.startPosition);
        ByteReader.writeShort(buffer, offset + (index += 2), optionQueryBean.requestCount);
        // From 33, adding 15 passes requestCount and bytes 35-47, so block 1's length byte is at
        // 48. With blocks of 4 and 2 bytes, data1 is at 49-52, length2 at 53, data2 at 54-55, and
        // the end is 56, equal to the guard's 49 + 1 + 4 + 2.
        index += 15;

        buffer[offset + index] = (byte) businessData1Len;
        index += 1;
        ByteReader.writeBytes(buffer, offset + index, businessData1, 0, businessData1Len);
        index += businessData1Len;
        buffer[offset + index] = (byte) businessData2Len;
        index += 1;
        ByteReader.writeBytes(buffer, offset + index, businessData2, 0, businessData2Len);
        index += businessData2Len;

        return FrameChecker.buildFrame(0x91, 0x1C, seq, frameId, sessionId, buffer, offset, index, 0);
    }

    /**
     * Body: type at 16, version at 17, flag at 18, reserved short at 19, length short at 21, then
     * two length-prefixed blocks from 23. With both blocks empty the end is 25, the guard's
     * minimum of 24 + 1.
     */
    public static int packAlertRequest(int frameId, int sessionId, int seq, ProtocolHeader protocolHeader, int businessData1Len, byte[] businessData1, int businessData2Len, byte[] businessData2, byte[] buffer, int offset) {
        if (buffer.length - offset < 24 + 1 + businessData1Len * 1 + businessData2Len * 1) {
            return -1;
        }
        int index = 16;
        buffer[offset + index] = protocolHeader.type;
        buffer[offset + (index += 1)] = protocolHeader.version;
        buffer[offset + (index += 1)] = protocolHeader.flag;
        ByteReader.writeShort(buffer, offset + (index += 1), protocolHeader.reserved);
        ByteReader.writeShort(buffer, offset + (index += 2), protocolHeader.length);
        index += 2;

        buffer[offset + index] = (byte) businessData1Len;
        index += 1;
        ByteReader.writeBytes(buffer, offset + index, businessData1, 0, businessData1Len);
        index += businessData1Len;
        buffer[offset + index] = (byte) businessData2Len;
        index += 1;
        ByteReader.writeBytes(buffer, offset + index, businessData2, 0, businessData2Len);
        index += businessData2Len;

        return FrameChecker.buildFrame(0x91, 0x11, seq, frameId, sessionId, buffer, offset, index, 0);
    }

    /**
     * Writes all of the string's bytes from 16 and marks byte 24 as request type 1. Byte 25 then
     * holds the id count (10) and the ids fill 26-35, so the frame ends at 36.
     */
    public static int packLoginRequest(int frameId, int sessionId, int seq, String paramString, byte[] buffer, int offset) {
        if (buffer.length - offset < 24) {
            return -1;
        }
        int index = 16;
        byte[] stringBytes = nullToEmpty(paramString).getBytes();
        ByteReader.writeBytes(buffer, offset + index, stringBytes, 0, stringBytes.length);
        ByteReader.writeByte(buffer, offset + 24, (byte) 1);

        // fixed id list sent with request type 1
        byte[] fieldIds = {1, 2, 3, 4, 5, 6, 7, 9, 10, 16};
        buffer[offset + 25] = (byte) fieldIds.length;
        // index is reset to 26 here; the earlier value of 16 only served the string write.
        index = 26;
        for (int i = 0; i < fieldIds.length; i++) {
            buffer[offset + index] = fieldIds[i];
            index++;
        }

        return FrameChecker.buildFrame(0x91, 0xB, seq, frameId, sessionId, buffer, offset, index, 0);
    }

    /**
     * Same shape as packLoginRequest, but with type 2 at 24 and the caller's id bytes instead of
     * the fixed list. With a 3-byte businessData1, byte 25 holds 3, the ids fill 26-28 and the
     * frame ends at 29. businessData1 must not be null, since its length is read.
     */
    public static int packPushRequest(int frameId, int sessionId, int seq, String paramString, byte[] businessData1, byte[] buffer, int offset) {
        if (buffer.length - offset < 24) {
            return -1;
        }
        int index = 16;
        byte[] stringBytes = nullToEmpty(paramString).getBytes();
        ByteReader.writeBytes(buffer, offset + index, stringBytes, 0, stringBytes.length);
        ByteReader.writeByte(buffer, offset + 24, (byte) 2);

        buffer[offset + 25] = (byte) businessData1.length;
        index = 26;
        for (int i = 0; i < businessData1.length; i++) {
            buffer[offset + index] = businessData1[i];
            index++;
        }

        return FrameChecker.buildFrame(0x91, 0xB, seq, frameId, sessionId, buffer, offset, index, 0);
    }

    /**
     * Body: string in 8 bytes at 16, businessData1Len as one byte at 24, startPosition short at
     * 25, requestCount short at 27 and flag byte at 29. The int arguments are narrowed by casts,
     * so only their low 16 or 8 bits go out.
     */
    public static int packTimedRequest(int frameId, int sessionId, int seq, String paramString, int businessData1Len, int flag, int startPosition, int requestCount, String businessData1, int businessData2Len, byte[] businessData2, byte[] buffer, int offset) {
        if (buffer.length - offset < 69 + businessData2Len * 1) {
            return -1;
        }
        int index = 16;
        byte[] stringBytes = nullToEmpty(paramString).getBytes();
        ByteReader.writeBytes(buffer, offset + index, stringBytes, 0, Math.min(stringBytes.length, 8));
        index += 8;
        buffer[offset + index] = (byte) businessData1Len;
        ByteReader.writeShort(buffer, offset + (index += 1), (short) startPosition);
        ByteReader.writeShort(buffer, offset + (index += 2), (short) requestCount);
        buffer[offset + (index += 2)] = (byte) flag;
        // Skipping 40 from 29 leaves bytes 30-68 unwritten, putting the businessData2 length byte
        // at 69 and its data from 70.
        index += 40;

        buffer[offset + index] = (byte) businessData2Len;
        index += 1;
        ByteReader.writeBytes(buffer, offset + index, businessData2, 0, businessData2Len);
        index += businessData2Len;

        return FrameChecker.buildFrame(0x91, 0x18, seq, frameId, sessionId, buffer, offset, index, 0);
    }

    public static int packListItemRequest(int frameId, int sessionId, int seq, List<StockInfo> list, int businessData1Len, int businessData2Len, byte[] businessData2, byte[] buffer, int offset) {
        // The count byte comes from businessData1Len, not list.size(), while the loop writes every
        // element of list; the two must agree for the count to describe the entries.
        int listSize = businessData1Len;
        // Each list entry takes 9 bytes (1 market + 8 code); the count byte is at 16 and byte 17 is
        // skipped, so entries start at 18.
        if (buffer.length - offset < 18 + listSize * 9 + 1 + businessData2Len * 1) {
            return -1;
        }
        int index = 16;
        buffer[offset + index] = (byte) listSize;
        // entries start at offset 18
        index += 2;
        // Each entry is the market byte followed by an 8-byte code. With 2 entries they fill
        // 18-35, the businessData2 length byte goes to 36 and its data starts at 37.
        for (StockInfo stockInfo : list) {
            buffer[offset + index] = stockInfo.market;
            index += 1;
            byte[] codeBytes = nullToEmpty(stockInfo.code).getBytes();
            ByteReader.writeBytes(buffer, offset + index, codeBytes, 0, Math.min(codeBytes.length, 8));
            index += 8;
        }

        buffer[offset + index] = (byte) businessData2Len;
        index += 1;
        ByteReader.writeBytes(buffer, offset + index, businessData2, 0, businessData2Len);
        index += businessData2Len;

        return FrameChecker.buildFrame(0x91, 0x24, seq, frameId, sessionId, buffer, offset, index, 0);
    }

    /**
     * Same entry layout as packListItemRequest: the count at 16 comes from stockCount, and 9-byte
     * entries start at 18, each a market byte plus the name cut to 8 bytes. Two length-prefixed
     * blocks follow.
     */
    public static int packSubItemRequest(int frameId, int sessionId, int seq, List<StockOrder> list, int stockCount, int businessData1Len, byte[] businessData1, int businessData2Len, byte[] businessData2, byte[] buffer, int offset) {
        if (buffer.length - offset < 18 + stockCount * 9 + 1 + businessData1Len * 1) {
            return -1;
        }
        int index = 16;
        buffer[offset + index] = (byte) stockCount;
        // entries start at offset 18
        index += 2;
        for (StockOrder stockOrder : list) {
            buffer[offset + index] = stockOrder.market;
            index += 1;
            byte[] lastByteArr = nullToEmpty(stockOrder.name).getBytes();
            ByteReader.writeBytes(buffer, offset + index, lastByteArr, 0, Math.min(lastByteArr.length, 8));
            index += 8;
        }

        // With 1 entry and blocks of 2 and 3 bytes: the entry fills 18-26, length1 is at 27, data1
        // at 28-29, length2 at 30, data2 at 31-33, and the end is 34.
        buffer[offset + index] = (byte) businessData1Len;
        index += 1;
        ByteReader.writeBytes(buffer, offset + index, businessData1, 0, businessData1Len);
        index += businessData1Len;
        buffer[offset + index] = (byte) businessData2Len;
        index += 1;
        ByteReader.writeBytes(buffer, offset + index, businessData2, 0, businessData2Len);
        index += businessData2Len;

        return FrameChecker.buildFrame(0x91, 0xC, seq, frameId, sessionId, buffer, offset, index, 0);
    }

    /**
     * Body: market (low 8 bits) at 16 and code at 17-24, then two length-prefixed blocks from 25.
     * Empty blocks give an end of 27, the guard's 26 + 1.
     */
    public static int packCodeRequest(int frameId, int sessionId, int seq, int market, String code, int businessData1Len, byte[] businessData1, int businessData2Len, byte[] businessData2, byte[] buffer, int offset) {
        if (buffer.length - offset < 26 + 1 + businessData1Len + businessData2Len) {
            return -1;
        }
        int index = 16;
        buffer[offset + index] = (byte) market;
        index += 1;
        byte[] codeBytes = nullToEmpty(code).getBytes();
        ByteReader.writeBytes(buffer, offset + index, codeBytes, 0, Math.min(codeBytes.length, 8));
        index += 8;

        buffer[offset + index] = (byte) businessData1Len;
        index += 1;
        ByteReader.writeBytes(buffer, offset + index, businessData1, 0, businessData1Len);
        index += businessData1Len;
        buffer[offset + index] = (byte) businessData2Len;
        index += 1;
        ByteReader.writeBytes(buffer, offset + index, businessData2, 0, businessData2Len);
        index += businessData2Len;

        return FrameChecker.buildFrame(0x91, 0xA, seq, frameId, sessionId, buffer, offset, index, 0);
    }

    /**
     * Writes only market at 16 and code at 17, each cut to one byte. It then advances to 32, so
     * bytes 18-31 are not written and the frame always ends at 32, exactly the guard size.
     */
    public static int packSimpleCodeRequest(int frameId, int sessionId, int seq, int market, int code, byte[] buffer, int offset) {
        if (buffer.length - offset < 32) {
            return -1;
        }
        int index = 16;
        buffer[offset + index] = (byte) market;
        buffer[offset + index + 1] = (byte) code;
        index += 16;

        return FrameChecker.buildFrame(0x91, 0x1A, seq, frameId, sessionId, buffer, offset, index, 0);
    }

    /**
     * Takes no offset: the frame starts at buffer[0], and the tagged fields from RecordBuffer are
     * copied in from 16, limited to the space left after that point. A negative result from readTo
     * is returned unchanged instead of building a frame; otherwise the end is 16 + bodyLength.
     */
    public static int packReportRequest(int frameId, int sessionId, int seq, VersionInfo versionInfo, byte[] buffer) {
        int index = 0;
        int headerLen = 16;

        RecordBuffer recordBuffer = new RecordBuffer();
        // Tags 1-4 and 6-9 are written in this order; no tag 5 is written.
        recordBuffer.writeIntPair(1, versionInfo.protocolVersion);
        recordBuffer.writeString(2, versionInfo.deviceId);
        recordBuffer.writeFormatted(3, versionInfo.buildDate, versionInfo.buildTime);
        recordBuffer.writeString(4, versionInfo.appName);
        recordBuffer.writeString(6, versionInfo.versionText);
        recordBuffer.writeIntPair(7, versionInfo.status);
        recordBuffer.writeIntPair(8, versionInfo.reserved);
        // note goes through String.valueOf so it is written as text.
        recordBuffer.writeString(9, String.valueOf(versionInfo.note));
        int bodyLength = recordBuffer.readTo(buffer, headerLen + index, buffer.length - (headerLen + index));
        if (bodyLength >= 0) {
            return FrameChecker.buildFrame(0x91, 0x35, seq, frameId, sessionId, buffer, index, headerLen + bodyLength, 0);
        }
        return bodyLength;
    }

    /**
     * Body: status at 16, name at 17-24, market at 25, kind (low 8 bits) at 26, direction at 28
     * and flag at 29. Byte 27 is stepped over by the extra index += 1 and is not written.
     */
    public static int packHoldingRequest(int frameId, int sessionId, int seq, HoldingInfo holdingInfo, byte[] buffer, int offset) {
        int index = 16;
        buffer[offset + index] = holdingInfo.status;
        index += 1;
        byte[] nameBytes = nullToEmpty(holdingInfo.name).getBytes();
        ByteReader.writeBytes(buffer, offset + index, nameBytes, 0, Math.min(nameBytes.length, 8));
        index += 8;
        buffer[offset + index] = holdingInfo.market;
        buffer[offset + (index += 1)] = (byte) holdingInfo.kind;
        index += 1;
        buffer[offset + (index += 1)] = holdingInfo.direction;
        buffer[offset + (index += 1)] = holdingInfo.flag;
        index += 1;
        // Bytes 30-47 are explicitly zeroed, unlike the skipped gaps elsewhere in this class.
        // level then goes to 48-49 and the positions follow from 50.
        for (int i = 0; i < 18; i++) {
            buffer[offset + index] = 0;
            index += 1;
        }
        ByteReader.writeShort(buffer, offset + index, holdingInfo.level);
        index += 2;
        for (LoginInfo loginInfo : holdingInfo.positions) {
            ByteReader.writeInt(buffer, offset + index, loginInfo.version);
            byte[] codeBytes = nullToEmpty(loginInfo.accountName).getBytes();
            ByteReader.writeBytes(buffer, offset + (index += 1), codeBytes, 0, Math.min(codeBytes.length, 8));
            index += 8;
        }

        return FrameChecker.buildFrame(0x91, 0x47, seq, frameId, sessionId, buffer, offset, index, 0);
    }

    /**
     * Shares its body with packStatsRequest55 through writeStatsHeader. The two differ only in
     * command code (0x36 vs 0x37), both use group code 0xD, and the frame ends at 32.
     */
    public static int packStatsRequest54(int frameId, int sessionId, int seq, StatisticsRecord record, byte[] buffer, int offset) {
        int index = writeStatsHeader(record, buffer, offset);
        return FrameChecker.buildFrame(0xD, 0x36, seq, frameId, sessionId, buffer, offset, index, 0);
    }

    public static int packStatsRequest55(int frameId, int sessionId, int seq, StatisticsRecord record, byte[] buffer, int offset) {
        int index = writeStatsHeader(record, buffer, offset);

        return FrameChecker.buildFrame(0xD, 0x37, seq, frameId, sessionId, buffer, offset, index, 0);
    }

    /**
     * Returns 32 for any record, since every slot has a fixed width; callers use it as the frame
     * end. Byte 16 is set to 0, and month and date are narrowed with (int) casts before the 4-byte
     * writes.
     */
    private static int writeStatsHeader(StatisticsRecord record, byte[] buffer, int offset) {
        int index = 16;
        buffer[offset + index] = 0;
        byte[] indexBytes = nullToEmpty(record.tradeCode).getBytes();
        // Byte 17 is skipped; the code takes at most 6 bytes at 18, the contract month (yyyyMM) is
        // at 24, the day (yyyyMMdd) at 28, and the body ends at 32.
        ByteReader.writeBytes(buffer, offset + (index += 2), indexBytes, 0, Math.min(indexBytes.length, 6));
        ByteReader.writeInt(buffer, offset + (index += 6), (int) record.month);
        ByteReader.writeInt(buffer, offset + (index += 4), (int) record.date);
        index += 4;
        return index;
    }

    /**
     * Each of the three sections is written only when its bean or array is non-null, and the
     * sections pack back to back; skipping stockInfo makes the stockCount block start at 16
     * instead of 48. With all three present: stock fields at 16-33, bytes 34-47 unwritten, the
     * stockCount byte at 48 and data from 49, then businessData2's length and data.
     */
    public static int packPushMessageRequest(int frameId, int sessionId, int seq, UnderlyingItem stockInfo, int stockCount, byte[] businessData1, int businessData2Len, byte[] businessData2, byte[] buffer, int offset) {
        if (buffer.length - offset < 49 + 1 + stockCount * 1 + businessData2Len * 1) {
            return -1;
        }
        int index = 16;

        if (stockInfo != null) {
            Logger.debug(stockInfo.toString());
            buffer[offset + index] = stockInfo.market;
            byte[] codeBytes = nullToEmpty(stockInfo.code).getBytes();
            ByteReader.writeBytes(buffer, offset + (index += 1), codeBytes, 0, Math.min(codeBytes.length, 8));
            index += 8;
            buffer[offset + index] = stockInfo.menuType;
            ByteReader.writeInt(buffer, offset + (index += 1), stockInfo.contractDate);
            index += 4;
            ByteReader.writeShort(buffer, offset + index, stockInfo.startPos);
            ByteReader.writeShort(buffer, offset + (index += 2), stockInfo.requestCount);
            // From 32, adding 16 passes requestCount and leaves 34-47 unwritten, so the next
            // section starts at 48.
            index += 16;
        }

        if (businessData1 != null) {
            buffer[offset + index] = (byte) stockCount;
            // stockCount serves both as the stored length byte and as the number of bytes copied
            // from businessData1.
            ByteReader.writeBytes(buffer, offset + (index += 1), businessData1, 0, stockCount);
            index += stockCount;
        }

        if (businessData2 != null) {
            Logger.debug("[145,27]  有推送字段");
            // The length byte and the copy both use businessData2Len; businessData2.length is not
            // consulted.
            buffer[offset + index] = (byte) businessData2Len;
            ByteReader.writeBytes(buffer, offset + (index += 1), businessData2, 0, businessData2Len);
            index += businessData2Len;
        }

        return FrameChecker.buildFrame(0x91, 0x1B, seq, frameId, sessionId, buffer, offset, index, 0);
    }

    /**
     * TextUtils.isEmpty is true for both null and length 0, so callers can call getBytes() on the
     * result without a null check. Non-empty strings are returned as is.
     */
    private static String nullToEmpty(String str) {
        return TextUtils.isEmpty(str) ? "" : str;
    }
}
