/*
 * Decodes binary response bodies into quote, K-line, tick, option and statistics beans, one public
 * parse method per layout. Some layouts are fixed-size records read in a loop; these stop as soon
 * as fewer bytes remain than a whole record needs. Others are self-describing: a count byte is
 * followed by that many field-type bytes, and then by records whose fields come in that order.
 * Those are decoded by applyStockField, applyTickField or applyQuoteField, each returning the byte
 * width it consumed so the caller can advance its cursor. The static counters runningIndex and
 * runningTotal are reset at the start of parseTickList and parseRecordSet and then accumulate
 * across every record of that call.
 */
package com.sellalia.common.protocol;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.AdjustItem;
import com.sellalia.common.bean.KLineData;
import com.sellalia.common.bean.ListResult;
import com.sellalia.common.bean.SectionList;
import com.sellalia.common.bean.SelectionState;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.UnderlyingItem;
import com.sellalia.common.bean.TickData;
import com.sellalia.common.bean.TrendInfo;
import com.sellalia.statistics.model.StatisticsRecord;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;
import com.sellalia.zhdc.ui.dialog.PriceLevel;
import com.sellalia.zhdc.ui.dialog.SectionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 协议响应包解析工具类
 * <p>
 * 各 parseXXX() 方法的第二个参数为包体的结束位置，字段解析时用它判断剩余长度。
 */
public class PacketParser {

    /**
     * Log tag passed to every Logger.debug call in this class.
     */
    private static final String TAG = "y";

    /**
     * Reads a K-line record set: header values at bytes 9 to 21, then a field list whose count
     * byte sits at 21 and whose type bytes start at 22. Each record is decoded field by field
     * through applyQuoteField.
     */
    public static ListResult parseRecordSet(byte[] body, int offset) {

        // Type 28 fields add their deltas to runningTotal, so it is cleared here to make
        // cumulative totals start from zero for this response.
        runningTotal = 0;
        ListResult result = new ListResult();
        List<KLineData> records = new ArrayList<KLineData>();

        int klineType = body[9];
        int flags = body[10];
        int recordCount = ByteReader.readShort(body, 11);
        result.count = ByteReader.readInt(body, 13);
        result.index = ByteReader.readInt(body, 17);
        int fieldCount = body[21];

        // Data starts right after the type bytes. For example, with fieldCount 3 the types sit at
        // 22, 23 and 24 and the first record begins at 25.
        int cursor = 21 + (fieldCount + 1) * 1;

        // The loop ends at recordCount or once the cursor passes the body end. A record whose
        // fields were cut short still gets added with whatever fields it received.
        for (int recordIndex = 0; recordIndex < recordCount && cursor <= offset; recordIndex++) {
            KLineData record = new KLineData();

            for (int fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) {
                // A zero return, for an unknown type or too few bytes left, leaves the cursor
                // where it is, so the next field is read from the same position.
                int jumpOffset = applyQuoteField(body, cursor, offset, body[22 + fieldIndex], record);
                cursor += jumpOffset;
            }

            // Each record's preClose is the close of the record before it, and the first record
            // uses its own close. For closes 100, 105, 103 the preCloses come out as 100, 100,
            // 105.
            if (recordIndex >= 1) {
                record.preClose = records.get(recordIndex - 1).closePrice;
            } else {
                record.preClose = record.closePrice;
            }

            records.add(record);
        }

        result.items = records;
        return result;
    }

    /**
     * Reads a tick list: control short at 9, record count at 11, unsigned field count at 13, type
     * bytes from 14. Records are decoded through applyTickField.
     */
    public static List<TrendInfo> parseTickList(byte[] body, int offset) {

        // Both counters are cleared because tick types 20 and 22 add to them. Without the reset,
        // time offsets and cumulative volume would carry over from the previous parse.
        runningIndex = 0;
        runningTotal = 0;

        List<TrendInfo> ticks = new ArrayList<TrendInfo>();

        int ctrl = ByteReader.readShort(body, 9);
        int count = ByteReader.readShort(body, 11);
        int fieldN = body[13] & 0xFF;

        // For example, with fieldN 2 the types are at 14 and 15 and data begins at 16.
        int cursor = 13 + (fieldN + 1) * 1;

        for (int i = 0; i < count && cursor <= offset; i++) {
            TrendInfo tick = new TrendInfo();
            for (int f = 0; f < fieldN; f++) {
                int jumpOffset = applyTickField(body, cursor, offset, body[14 + f], tick);
                cursor += jumpOffset;
            }
            ticks.add(tick);
        }

        return ticks;
    }

    /**
     * Reads fixed 48-byte K-line records that follow a type byte at 0, a code string from byte 1,
     * and a count short at 9.
     */
    public static List<AdjustItem> parseKLines(byte[] body, int offset) {

        List<AdjustItem> klines = new ArrayList<AdjustItem>();

        byte klineType = ByteReader.readByte(body, 0);
        // readString stops within the 8-byte slot at 1..8, which is why the count is read at 9.
        String code = readString(body, 1);

        int count = ByteReader.readShort(body, 9);
        int cursor = 11;

        for (int i = 0; i < count; i++) {
            // The record is skipped unless all 48 bytes remain, so partial trailing data is
            // ignored rather than read past the body end.
            if (offset - cursor < 48) {
                break;
            }
            AdjustItem kline = new AdjustItem();
            kline.type = klineType;
            kline.code = code;

            kline.date = ByteReader.readInt(body, cursor);
            cursor += 4;
            kline.openPrice = ByteReader.readInt(body, cursor);
            cursor += 4;
            kline.highPrice = ByteReader.readInt(body, cursor);
            cursor += 4;
            kline.lowPrice = ByteReader.readInt(body, cursor);
            cursor += 4;
            kline.closePrice = ByteReader.readInt(body, cursor);
            cursor += 4;
            kline.preClose = ByteReader.readInt(body, cursor);
            cursor += 4;
            kline.volume = ByteReader.readInt(body, cursor);
            // The volume slot spans 8 bytes in this layout, so the cursor moves 8 even though an
            // int is read from its start.
            cursor += 8;
            kline.amount = ByteReader.readInt(body, cursor);
            cursor += 4;
            kline.openInterest = ByteReader.readInt(body, cursor);
            cursor += 4;
            kline.settlePrice = ByteReader.readInt(body, cursor);
            // The last slot is also 8 wide. The widths sum to 6×4 + 8 + 4 + 4 + 8 = 48, matching
            // the length check.
            cursor += 8;

            // For these two K-line types the volume is also stored in units of 10^8. For example,
            // 250,000,000 becomes 2, with the remainder truncated by integer division.
            if (klineType == 0x03 || klineType == 0x10) {
                kline.volumeInHundredMillions = (int) (kline.volume / 100000000L);
            }
            klines.add(kline);
        }
        return klines;
    }

    /**
     * Reads trade-detail records of 26 bytes each, after a count short at 9. The count is logged
     * before the loop.
     */
    public static List<TickData> parseTradeDetails(byte[] body, int offset) {

        List<TickData> details = new ArrayList<TickData>();
        int count = ByteReader.readShort(body, 9);
        Logger.debug(TAG, "明细个数：" + count);
        int cursor = 11;
        for (int i = 0; i < count; i++) {
            // 4 + 4 + 1 + 8 + 4 + 1 + 4 = 26 bytes per detail. A shorter tail ends the loop.
            if (offset - cursor < 26) {
                break;
            }
            TickData detail = new TickData();
            detail.id = ByteReader.readInt(body, cursor);
            cursor += 4;
            detail.index = ByteReader.readInt(body, cursor);
            cursor += 4;
            detail.flag = body[cursor];
            cursor += 1;
            detail.time = ByteReader.readLong(body, cursor);
            cursor += 8;
            detail.seq = ByteReader.readInt(body, cursor);
            cursor += 4;
            detail.kind = body[cursor];
            cursor += 1;
            detail.timestamp = ByteReader.readInt(body, cursor);
            cursor += 4;

            details.add(detail);
        }
        return details;
    }

    /**
     * Reads a reply that starts with a 20-byte signature and three paging shorts, then a field
     * list at byte 32 holding packetCount StockInfo records.
     */
    public static SectionList parseSignedReply(byte[] body, int offset) {

        SectionList response = new SectionList();

        byte[] shaBytes = new byte[20];
        ByteReader.writeBytes(shaBytes, 0, body, 1, shaBytes.length);
        // The 20 bytes from offset 1 are turned into a String with the platform default charset
        // and used only for logging.
        String sha = new String(shaBytes);
        Logger.debug(TAG, "SHA:" + sha);

        short totalRecords = ByteReader.readShort(body, 21);
        short startPosition = ByteReader.readShort(body, 23);
        short packetCount = ByteReader.readShort(body, 25);
        Logger.debug(TAG, "总记录数:" + totalRecords + "起始位置" + startPosition + "本包数量" + packetCount);

        // The total count, the start position and this packet's size go into count, flag and
        // limit, so the caller can page through the full set.
        response.count = totalRecords;
        response.flag = startPosition;
        response.limit = packetCount;

        int fieldCount = body[32] & 0xFF;
        Logger.debug(TAG, "应答字段个数：" + fieldCount);

        List<StockInfo> records = new ArrayList<StockInfo>();

        // The field count byte is at 32 and the type bytes start at 33, so data begins at 33 +
        // fieldCount.
        int cursor = 32 + (fieldCount + 1) * 1;
        for (int recordIndex = 0; recordIndex < packetCount && cursor <= offset; recordIndex++) {
            StockInfo record = new StockInfo();
            for (int fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) {
                int jumpOffset = applyStockField(body, cursor, offset, body[33 + fieldIndex], record);
                cursor += jumpOffset;
            }
            Logger.debug(TAG, record.toString());
            records.add(record);
        }

        response.items = records;
        return response;
    }

    /**
     * Reads StockInfo records from a field list at byte 32. The sizes at 15 and 19 are logged, and
     * only the one at 19 limits the loop.
     */
    public static List<StockInfo> parseStockListWithHeader(byte[] body, int offset) {

        int totalSize = ByteReader.readShort(body, 15);
        Logger.debug(TAG, "totalSize:" + totalSize);

        int packetCount = ByteReader.readShort(body, 19);
        Logger.debug(TAG, "本包数量:" + packetCount);
        int fieldCount = body[32] & 0xFF;
        Logger.debug(TAG, "应答字段个数：" + fieldCount);

        List<StockInfo> records = new ArrayList<StockInfo>();

        // Same field-list layout as parseSignedReply: types from 33, data from 33 + fieldCount.
        int cursor = 32 + (fieldCount + 1) * 1;
        for (int i = 0; i < packetCount && cursor <= offset; i++) {
            StockInfo record = new StockInfo();
            for (int f = 0; f < fieldCount; f++) {
                int jumpOffset = applyStockField(body, cursor, offset, body[33 + f], record);
                cursor += jumpOffset;
            }
            records.add(record);
        }

        return records;
    }

    /**
     * Builds a SelectionState from market (byte 0), code (bytes 1..8) and an int count at 10, then
     * reads StockInfo records from the field list at 32 into state.items.
     */
    public static SelectionState parseResponse(byte[] body, int offset) {

        SelectionState state = new SelectionState();

        state.market = body[0];
        state.stockCode = readString(body, 1);
        state.count = ByteReader.readInt(body, 10);

        int totalSize = ByteReader.readShort(body, 14);
        Logger.debug(TAG, "totalSize:" + totalSize);
        int packetCount = ByteReader.readShort(body, 18);
        Logger.debug(TAG, "本包数量:" + packetCount);
        // Read unsigned, so a count byte above 127 still gives a positive loop bound.
        int fieldCount = ByteReader.readUnsignedByte(body, 32);
        Logger.debug(TAG, "应答字段个数：" + fieldCount);

        int cursor = 32 + (fieldCount + 1) * 1;
        // The list is emptied before filling so items only ever holds this response's records.
        state.items.clear();
        for (int i = 0; i < packetCount && cursor <= offset; i++) {
            StockInfo record = new StockInfo();
            for (int f = 0; f < fieldCount; f++) {
                int jumpOffset = applyStockField(body, cursor, offset, body[33 + f], record);
                cursor += jumpOffset;
            }
            state.items.add(record);
        }

        return state;
    }

    /**
     * Reads a code from an 8-byte slot. The length comes from QuoteUtils.cStringLength with a
     * limit of 8, and the bytes are decoded with the platform default charset.
     */
    public static String readString(byte[] body, int start) {
        int length = QuoteUtils.cStringLength(body, start, 8);
        return new String(body, start, length);
    }

    /**
     * Reads a count short at 0 and a field count at 2, then StockInfo records whose type bytes
     * start at 3.
     */
    public static List<StockInfo> parseStockListBasic(byte[] body, int offset) {

        List<StockInfo> stocks = new ArrayList<StockInfo>();
        int count = ByteReader.readShort(body, 0);
        Logger.debug(TAG, "股票数：" + count);
        int fieldCount = body[2] & 0xFF;
        Logger.debug(TAG, "应答字段个数：" + fieldCount);

        // With fieldCount n, types occupy 3..2+n and data starts at 3+n.
        int cursor = 2 + (fieldCount + 1) * 1;
        for (int i = 0; i < count && cursor <= offset; i++) {
            StockInfo stock = new StockInfo();
            for (int f = 0; f < fieldCount; f++) {
                int jumpOffset = applyStockField(body, cursor, offset, body[3 + f], stock);
                cursor += jumpOffset;
            }
            Logger.debug(TAG, stock.toString());
            stocks.add(stock);
        }
        return stocks;
    }

    /**
     * Decodes the same layout as parseStockListBasic: count at 0, field count at 2, types from 3.
     */
    public static List<StockInfo> parseStockListCompact(byte[] body, int offset) {

        List<StockInfo> stocks = new ArrayList<StockInfo>();
        int count = ByteReader.readShort(body, 0);
        Logger.debug(TAG, "股票数：" + count);
        int fieldCount = body[2] & 0xFF;
        Logger.debug(TAG, "应答字段个数：" + fieldCount);

        int cursor = 2 + (fieldCount + 1) * 1;
        for (int i = 0; i < count && cursor <= offset; i++) {
            StockInfo stock = new StockInfo();
            for (int f = 0; f < fieldCount; f++) {
                int jumpOffset = applyStockField(body, cursor, offset, body[3 + f], stock);
                cursor += jumpOffset;
            }
            Logger.debug(TAG, stock.toString());
            stocks.add(stock);
        }
        return stocks;
    }

    /**
     * Same field-list decoding as parseStockListBasic, shifted by 7 bytes: count at 7, field count
     * at 9, types from 10.
     */
    public static List<StockInfo> parseStockListOffset7(byte[] body, int offset) {

        List<StockInfo> stocks = new ArrayList<StockInfo>();
        int count = ByteReader.readShort(body, 7);
        Logger.debug(TAG, "股票数：" + count);
        int fieldCount = body[9] & 0xFF;
        Logger.debug(TAG, "应答字段个数：" + fieldCount);

        int cursor = 9 + (fieldCount + 1) * 1;
        for (int i = 0; i < count && cursor <= offset; i++) {
            StockInfo stock = new StockInfo();
            for (int f = 0; f < fieldCount; f++) {
                int jumpOffset = applyStockField(body, cursor, offset, body[10 + f], stock);
                cursor += jumpOffset;
            }
            Logger.debug(TAG, stock.toString());
            stocks.add(stock);
        }
        return stocks;
    }

    /**
     * Reads code-search results: a count byte at 0, then records from byte 2. Each record holds a
     * market byte, an 8-byte code, a type byte and a name whose width depends on
     * QlMobileApp.queryCodeType.
     */
    public static List<StockInfo> parseQueryCodes(byte[] body, int offset) {

        List<StockInfo> stocks = new ArrayList<StockInfo>();
        int count = body[0];
        int cursor = 2;

        // 名称字段长度随 queryCodeType 变化：16、32 或 40 字节
        int codeLen = 16;
        if (QlMobileApp.queryCodeType == 1) {
            codeLen = 32;
        } else if (QlMobileApp.queryCodeType == 2) {
            codeLen = 40;
        }

        for (int i = 0; i < count; i++) {
            // A record spans 1 + 8 + 1 + codeLen bytes. With queryCodeType 1 that is 42 bytes, and
            // a shorter tail ends the loop.
            if (offset - cursor < 10 + codeLen) {
                break;
            }
            StockInfo stock = new StockInfo();
            stock.market = body[cursor++];
            int nameLen = QuoteUtils.cStringLength(body, cursor, 8);
            stock.code = new String(body, cursor, nameLen);
            // The code slot is always 8 bytes wide, however short the string that was read from
            // it.
            cursor += 8;
            stock.type = body[cursor++];

            // The name is trimmed because it fills a fixed-width slot.
            stock.name = QuoteUtils.decodeString(body, cursor, codeLen).trim();
            cursor += codeLen;
            stocks.add(stock);
        }

        return stocks;
    }

    /**
     * Reads one StockInfo from a body that is just a field list: count byte at 0, types from 1.
     */
    public static StockInfo parseSingleRecord(byte[] body, int offset) {

        int fieldCount = body[0] & 0xFF;

        // With fieldCount 2 the types are at 1 and 2 and data starts at 3.
        int cursor = (fieldCount + 1) * 1 + 0;

        StockInfo record = new StockInfo();
        // The loop stops after fieldCount fields or once the cursor passes the end, and the record
        // is returned in either case.
        for (int i = 0; i < fieldCount && cursor <= offset; i++) {
            int jumpOffset = applyStockField(body, cursor, offset, body[1 + i], record);
            cursor += jumpOffset;
        }

        return record;
    }

    /**
     * Reads underlying-contract menu entries of 13 bytes each from byte 16, after a total count at
     * 2 and a page count at 4. Only the page count bounds the loop.
     */
    public static List<UnderlyingItem> parseMenuItems(byte[] body, int offset) {
        List<UnderlyingItem> items = new ArrayList<UnderlyingItem>();
        short totalCount = ByteReader.readShort(body, 2);
        Logger.debug(TAG, "总的菜单条数:" + totalCount);
        short pageCount = ByteReader.readShort(body, 4);
        Logger.debug(TAG, "本包菜单条数:" + pageCount);

        int cursor = 16;
        for (int i = 0; i < pageCount; i++) {
            // 1 market byte + 8 code bytes + 4 date bytes = 13.
            if (offset - cursor < 13) {
                break;
            }
            UnderlyingItem item = new UnderlyingItem();
            item.market = body[cursor];
            cursor++;
            int nameLen = QuoteUtils.cStringLength(body, cursor, 8);
            item.code = new String(body, cursor, nameLen);
            cursor += 8;
            item.contractDate = ByteReader.readInt(body, cursor);
            cursor += 4;

            items.add(item);

            // The cursor is checked again after each item, so no later item is read once the end
            // has been passed.
            if (cursor > offset) {
                break;
            }
        }

        return items;
    }

    /**
     * Reads section groups from byte 32. Each group has a number byte and an 8-byte subtitle,
     * followed by up to priceRows price levels of 25 bytes each. Only priceRows and groupAmount
     * steer parsing; the other header values are read and not used.
     */
    public static ArrayList<SectionInfo> parseBlockGroups(byte[] body, int offset) {
        ArrayList<SectionInfo> groups = new ArrayList<SectionInfo>();

        int eventType = ByteReader.readByte(body, 0);
        int titleLen = QuoteUtils.cStringLength(body, 1, 8);
        String title = new String(body, 1, titleLen);
        int timestamp = ByteReader.readByte(body, 9);
        short authCode = ByteReader.readShort(body, 10);
        short flowCode = ByteReader.readShort(body, 12);
        int priceRows = ByteReader.readByte(body, 13);
        short groupAmount = ByteReader.readShort(body, 14);
        short priceDigits = ByteReader.readShort(body, 16);

        int cursor = 32;
        for (int gi = 0; gi < groupAmount; gi++) {
            // A group header needs 1 + 8 = 9 bytes.
            if (offset - cursor < 9) {
                break;
            }
            SectionInfo group = new SectionInfo();
            // The title is the decimal text of the group byte, for example "3".
            group.title = String.valueOf(ByteReader.readByte(body, cursor));
            cursor++;

            int titleStrLen = QuoteUtils.cStringLength(body, cursor, 8);
            group.subtitle = new String(body, cursor, titleStrLen);
            cursor += 8;

            ArrayList<PriceLevel> levels = new ArrayList<PriceLevel>();
            for (int li = 0; li < priceRows; li++) {
                // A level spans 1 label byte plus three 8-byte doubles, 25 bytes in all. A short
                // tail ends this group's levels.
                if (offset - cursor < 25) {
                    break;
                }
                PriceLevel level = new PriceLevel();
                level.label = String.valueOf(body[cursor]);
                cursor++;

                level.price = ByteReader.readDouble(body, cursor);
                cursor += 8;

                level.quantity = ByteReader.readDouble(body, cursor);
                cursor += 8;

                level.ratio = ByteReader.readDouble(body, cursor);
                cursor += 8;

                levels.add(level);
            }
            // A group is added even when its level loop stopped early, so it may hold fewer than
            // priceRows levels.
            group.details = levels;

            groups.add(group);
        }

        return groups;
    }

    public static StatisticsRecord parseStatisticsRecord(byte[] body, int offset) {
        // This is a fixed 108-byte layout: ten 8-byte values (0..79), one int at 80, and six
        // floats at 84..107, of which the record keeps the first four. The length argument is not
        // checked.
        StatisticsRecord statistics = new StatisticsRecord();
        // Casting the 8-byte value to int keeps only its low 32 bits.
        statistics.buyVolume = (int) ByteReader.readLong(body, 0);
        statistics.sellVolume = (int) ByteReader.readLong(body, 8);
        statistics.buyAmount = ByteReader.readDouble(body, 16);
        statistics.sellAmount = ByteReader.readDouble(body, 24);
        statistics.buyNetInflow = (int) ByteReader.readLong(body, 32);
        statistics.sellNetInflow = (int) ByteReader.readLong(body, 40);
        statistics.buyHolding = (int) ByteReader.readLong(body, 48);
        statistics.sellHolding = (int) ByteReader.readLong(body, 56);
        statistics.buyHoldingChange = (int) ByteReader.readLong(body, 64);
        statistics.sellHoldingChange = (int) ByteReader.readLong(body, 72);
        statistics.balancePoint = ByteReader.readInt(body, 80);
        statistics.buyAvgRate = ByteReader.readFloat(body, 84);
        statistics.sellAvgRate = ByteReader.readFloat(body, 88);
        statistics.buyWeightedRate = ByteReader.readFloat(body, 92);
        statistics.sellWeightedRate = ByteReader.readFloat(body, 96);
        return statistics;
    }

    /**
     * Reads up to 20 per-strike statistics records of 100 bytes each, starting after a 2-byte
     * state short.
     */
    public static List<StatisticsRecord> parseStatisticsRecords(byte[] body, int offset) {
        List<StatisticsRecord> stats = new ArrayList<StatisticsRecord>();

        int state = ByteReader.readShort(body, 0);
        int cursor = 2;

        for (int i = 0; i < 20; i++) {
            // 4 (strike) + 10×8 + 4×4 = 100 bytes. The loop ends early when less than one record
            // remains.
            if (offset - cursor < 100) {
                break;
            }
            StatisticsRecord item = new StatisticsRecord();
            item.exercisePrice = ByteReader.readInt(body, cursor);
            cursor += 4;
            // Each (int) cast keeps the low 32 bits of the 8-byte value.
            item.callVolume = (int) ByteReader.readLong(body, cursor);
            cursor += 8;
            item.putVolume = (int) ByteReader.readLong(body, cursor);
            cursor += 8;
            item.callAmount = ByteReader.readDouble(body, cursor);
            cursor += 8;
            item.putAmount = ByteReader.readDouble(body, cursor);
            cursor += 8;
            item.callNetBuy = (int) ByteReader.readLong(body, cursor);
            cursor += 8;
            item.putNetBuy = (int) ByteReader.readLong(body, cursor);
            cursor += 8;
            item.callOpenInterest = (int) ByteReader.readLong(body, cursor);
            cursor += 8;
            item.putOpenInterest = (int) ByteReader.readLong(body, cursor);
            cursor += 8;
            item.callOpenInterestChange = (int) ByteReader.readLong(body, cursor);
            cursor += 8;
            item.putOpenInterestChange = (int) ByteReader.readLong(body, cursor);
            cursor += 8;
            item.callImpliedVolatility = ByteReader.readFloat(body, cursor);
            cursor += 4;
            item.putImpliedVolatility = ByteReader.readFloat(body, cursor);
            cursor += 4;
            item.callPainValue = ByteReader.readFloat(body, cursor);
            cursor += 4;
            item.putPainValue = ByteReader.readFloat(body, cursor);
            cursor += 4;

            stats.add(item);
        }

        return stats;
    }

    // ================================================================
    //  字段分发器：按字段类型读取值并返回所占字节数；
    //  未知类型或剩余长度不足时返回 0。
    // ================================================================

    private static int applyStockField(byte[] response, int cursor, int endIndex, byte type, StockInfo info) {
        // The switch key is the signed byte, so type bytes above 127 match the negative labels
        // below. Each case checks the remaining length first, then reads, then returns its own
        // width. A mismatch between the check and the return would shift every later field.
        switch (type) {
            case 1:
                // Returning 0 when fewer than 4 bytes remain keeps readInt inside the body bounds.
                if (endIndex - cursor < 4) return 0;
                info.preClose = ByteReader.readInt(response, cursor);
                // Change values are recomputed whenever preClose, lastPrice or settlePrice
                // arrives, so the last of these in the field list determines the result.
                applyChange(info);
                return 4 + 0;

            case 2:
                if (endIndex - cursor < 4) return 0;
                info.openPrice = ByteReader.readInt(response, cursor);
                return 4 + 0;

            case 3:
                if (endIndex - cursor < 4) return 0;
                info.high = ByteReader.readInt(response, cursor);
                return 4 + 0;

            case 4:
                if (endIndex - cursor < 4) return 0;
                info.low = ByteReader.readInt(response, cursor);
                return 4 + 0;

            case 5:
                if (endIndex - cursor < 4) return 0;
                info.lastPrice = ByteReader.readInt(response, cursor);
                applyChange(info);
                return 4 + 0;

            case 6:
                // Volume, amount and open interest are 8-byte longs.
                if (endIndex - cursor < 8) return 0;
                info.volume = ByteReader.readLong(response, cursor);
                return 8 + 0;

            case 7:
                if (endIndex - cursor < 8) return 0;
                info.amount = ByteReader.readLong(response, cursor);
                return 8 + 0;

            case 8:
                if (endIndex - cursor < 8) return 0;
                info.openInterest = ByteReader.readLong(response, cursor);
                return 8 + 0;

            case 9:
                if (endIndex - cursor < 1) return 0;
                info.market = response[cursor];
                return 1 + 0;

            // The code occupies a fixed 8-byte slot. The string may be shorter, but the cursor
            // still moves 8.
            case 10: {
                if (endIndex - cursor < 8) return 0;
                int len = QuoteUtils.cStringLength(response, cursor, 8);
                info.code = new String(response, cursor, len);
                return 8 + 0;
            }

            case 11:
                if (endIndex - cursor < 1) return 0;
                // typeFlag is taken from bit 7 of the type byte, the type from the rest (a flagged
                // option stays 3, as the type checks expect).
                info.typeFlag = ByteReader.getBit(response[cursor], 7);
                info.type = (byte) (response[cursor] & 0x7f);
                return 1 + 0;

            case 12:
                if (endIndex - cursor < 16) return 0;
                info.name = QuoteUtils.decodeString(response, cursor, 16);
                return 16 + 0;

            case 13:
                if (endIndex - cursor < 1) return 0;
                info.status = response[cursor];
                return 1 + 0;

            case 14:
                if (endIndex - cursor < 4) return 0;
                info.upLimit = ByteReader.readInt(response, cursor);
                return 4 + 0;

            case 15:
                if (endIndex - cursor < 4) return 0;
                info.downLimit = ByteReader.readInt(response, cursor);
                return 4 + 0;

            case 16:
                if (endIndex - cursor < 4) return 0;
                info.preSettle = ByteReader.readInt(response, cursor);
                return 4 + 0;

            case 17:
                if (endIndex - cursor < 4) return 0;
                info.settlePrice = ByteReader.readInt(response, cursor);
                applyChange(info);
                return 4 + 0;

            case 18:
                if (endIndex - cursor < 4) return 0;
                info.averagePrice = ByteReader.readInt(response, cursor);
                return 4 + 0;

            case 19:
                // One decimals byte followed by a 2-byte price unit, 3 bytes in all.
                if (endIndex - cursor < 3) return 0;
                info.decimals = response[cursor];
                info.priceUnit = ByteReader.readShort(response, cursor + 1);
                return 3 + 0;

            // Of this 8-byte slot, only the first four bytes are inspected. The return still skips
            // all eight.
            case 22: {
                if (endIndex - cursor < 8) return 0;
                info.exerciseType = (char) response[cursor++];
                info.optionType = (char) response[cursor++];
                byte reserved1 = response[cursor++];
                // Bits 0 to 3 of the third byte become the four rule flags.
                byte amountRule = ByteReader.getBit(reserved1, 0);
                byte priceRule = ByteReader.getBit(reserved1, 1);
                byte standardRule = ByteReader.getBit(reserved1, 2);
                byte floatRule = ByteReader.getBit(reserved1, 3);
                byte reserved2 = response[cursor++];
                info.amountRule = amountRule;
                info.priceRule = priceRule;
                info.standardRule = standardRule;
                info.floatRule = floatRule;
                return 8 + 0;
            }

            case 23:
                if (endIndex - cursor < 4) return 0;
                info.strikePrice = ByteReader.readInt(response, cursor);
                return 4 + 0;

            case 24:
                if (endIndex - cursor < 4) return 0;
                // A 4-byte value is narrowed to short, keeping its low 16 bits. The same holds for
                // case 40.
                info.contractUnit = (short) ByteReader.readInt(response, cursor);
                return 4 + 0;

            case 25:
                if (endIndex - cursor < 4) return 0;
                info.expireDate = ByteReader.readInt(response, cursor);
                return 4 + 0;

            case 26:
                if (endIndex - cursor < 4) return 0;
                info.exerciseDate = ByteReader.readInt(response, cursor);
                return 4 + 0;

            case 27:
                if (endIndex - cursor < 1) return 0;
                info.tradeState = response[cursor];
                return 1 + 0;

            case 29:
                if (endIndex - cursor < 8) return 0;
                info.listDate = ByteReader.readInt(response, cursor);
                info.lastTradeDate = ByteReader.readInt(response, cursor + 4);
                return 8 + 0;

            case 30:
                if (endIndex - cursor < 32) return 0;
                info.name = QuoteUtils.decodeString(response, cursor, 32);
                return 32 + 0;

            case 31:
                if (endIndex - cursor < 1) return 0;
                info.adjustFlag = response[cursor];
                return 1 + 0;

            case 32:
                if (endIndex - cursor < 40) return 0;
                info.name = QuoteUtils.decodeString(response, cursor, 40);
                return 40 + 0;

            case 40:
                if (endIndex - cursor < 4) return 0;
                info.volumeUnit = (short) ByteReader.readInt(response, cursor);
                return 4 + 0;

            case 42:
                if (endIndex - cursor < 2) return 0;
                // Masking with 0xFFFF reads the short as unsigned: a raw -1 becomes 65535. The
                // same applies to cases 43 and 44.
                info.remainingDays = ByteReader.readShort(response, cursor) & 0xFFFF;
                return 2 + 0;

            case 43:
                if (endIndex - cursor < 2) return 0;
                info.tradeDays = ByteReader.readShort(response, cursor) & 0xFFFF;
                return 2 + 0;

            case 44:
                if (endIndex - cursor < 2) return 0;
                info.naturalDays = ByteReader.readShort(response, cursor) & 0xFFFF;
                return 2 + 0;

            case 60:
                if (endIndex - cursor < 8) return 0;
                info.innerVolume = ByteReader.readLong(response, cursor);
                return 8 + 0;

            case 61:
                if (endIndex - cursor < 8) return 0;
                info.outerVolume = ByteReader.readLong(response, cursor);
                return 8 + 0;

            case 62:
                if (endIndex - cursor < 8) return 0;
                info.currentVolume = ByteReader.readLong(response, cursor);
                return 8 + 0;

            case 70:
                if (endIndex - cursor < 4) return 0;
                info.bidPrice = ByteReader.readInt(response, cursor);
                return 4 + 0;

            case 71:
                if (endIndex - cursor < 4) return 0;
                info.askPrice = ByteReader.readInt(response, cursor);
                return 4 + 0;

            case 72:
                if (endIndex - cursor < 4) return 0;
                info.bidSize = ByteReader.readInt(response, cursor);
                return 4 + 0;

            case 73:
                if (endIndex - cursor < 4) return 0;
                info.askSize = ByteReader.readInt(response, cursor);
                return 4 + 0;

            case 74:
                // Five bid levels and then five ask levels, each a 4-byte price and an 8-byte
                // volume: 10 × 12 = 120 bytes. The local cursor moves inside the loops, and the
                // return value reports the full width to the caller.
                if (endIndex - cursor < 120) return 0;
                for (int i = 0; i < 5; i++) {
                    info.bidPrices[i] = ByteReader.readInt(response, cursor);
                    cursor += 4;
                    info.bidVolumes[i] = ByteReader.readLong(response, cursor);
                    cursor += 8;
                }
                for (int i = 0; i < 5; i++) {
                    info.askPrices[i] = ByteReader.readInt(response, cursor);
                    cursor += 4;
                    info.askVolumes[i] = ByteReader.readLong(response, cursor);
                    cursor += 8;
                }
                return 120 + 0;

            case 83:
                if (endIndex - cursor < 8) return 0;
                info.totalAskVolume = ByteReader.readLong(response, cursor);
                return 8 + 0;

            case 84:
                if (endIndex - cursor < 8) return 0;
                info.positionChange = ByteReader.readLong(response, cursor);
                // 昨持仓: the open interest less its change; [145,10]'s list has an 84 after its 8
                info.preOpenInterest = info.openInterest - info.positionChange;
                return 8 + 0;

            case 85:
                if (endIndex - cursor < 8) return 0;
                info.dailyIncrease = ByteReader.readLong(response, cursor);
                return 8 + 0;

            case 75:
                if (endIndex - cursor < 8) return 0;
                info.totalBidVolume = ByteReader.readLong(response, cursor);
                return 8 + 0;

            // Type byte values from 128 to 255 arrive here as negatives because Java bytes are
            // signed.
            case -85:
                if (endIndex - cursor < 4) return 0;
                info.theoreticalPrice = ByteReader.readInt(response, cursor);
                return 4 + 0;

            case -79:
                if (endIndex - cursor < 4) return 0;
                info.premiumRate = ByteReader.readInt(response, cursor);
                return 4 + 0;

            case -84:
                if (endIndex - cursor < 4) return 0;
                info.delta = ByteReader.readInt(response, cursor);
                return 4 + 0;

            case -83:
                if (endIndex - cursor < 4) return 0;
                info.gamma = ByteReader.readInt(response, cursor);
                return 4 + 0;

            case -82:
                if (endIndex - cursor < 4) return 0;
                info.vega = ByteReader.readInt(response, cursor);
                return 4 + 0;

            case -81:
                if (endIndex - cursor < 4) return 0;
                info.theta = ByteReader.readInt(response, cursor);
                return 4 + 0;

            case -80:
                if (endIndex - cursor < 4) return 0;
                info.rho = ByteReader.readInt(response, cursor);
                return 4 + 0;

            case -76:
                if (endIndex - cursor < 4) return 0;
                info.leverage = ByteReader.readInt(response, cursor);
                return 4 + 0;

            case -75:
                if (endIndex - cursor < 4) return 0;
                info.realLeverage = ByteReader.readInt(response, cursor);
                return 4 + 0;

            case -95:
                if (endIndex - cursor < 16) return 0;
                info.floatShares = ByteReader.readLong(response, cursor);
                info.totalShares = ByteReader.readLong(response, cursor + 8);
                return 16 + 0;

            case -78:
                if (endIndex - cursor < 4) return 0;
                info.intrinsicValue = ByteReader.readInt(response, cursor);
                return 4 + 0;

            case -77:
                if (endIndex - cursor < 4) return 0;
                info.timeValue = ByteReader.readInt(response, cursor);
                return 4 + 0;

            case -74:
                if (endIndex - cursor < 4) return 0;
                info.moneyness = ByteReader.readInt(response, cursor);
                return 4 + 0;

            case -73:
                if (endIndex - cursor < 4) return 0;
                info.impliedVolatility = ByteReader.readInt(response, cursor);
                return 4 + 0;

            case 46:
                if (endIndex - cursor < 4) return 0;
                info.openInterestChange = ByteReader.readInt(response, cursor);
                return 4 + 0;

            case -93:
                if (endIndex - cursor < 4) return 0;
                info.marginRatio = ByteReader.readInt(response, cursor);
                return 4 + 0;

            case -86: {
                if (endIndex - cursor < 12) return 0;
                // The int is scaled by 0.001 into tickSize. A raw 500 becomes 0.5. A double
                // follows at +4, making 12 bytes.
                double preClose = ByteReader.readInt(response, cursor);
                info.tickSize = preClose * 0.001;
                info.tickValue = ByteReader.readDouble(response, cursor + 4);
                return 12 + 0;
            }

            case -96:
                // 8 (quantity) + 4 (price) + 8 (time) + 1 (side) = 21 bytes.
                if (endIndex - cursor < 21) return 0;
                info.orderQuantity = ByteReader.readLong(response, cursor);
                cursor += 8;
                info.orderPrice = ByteReader.readInt(response, cursor);
                cursor += 4;
                info.orderTime = ByteReader.readLong(response, cursor);
                cursor += 8;
                info.orderSide = response[cursor + 0];
                return 21 + 0;

            case -67:
                if (endIndex - cursor < 4) return 0;
                info.underlyingPreClose = ByteReader.readInt(response, cursor);
                return 4;

            case -66:
                if (endIndex - cursor < 16) return 0;
                // The underlying code uses a 16-byte slot, and its length is limited to 16.
                info.underlyingCode = new String(response, cursor, QuoteUtils.cStringLength(response, cursor, 16));
                return 16;

            case -68:
                if (endIndex - cursor < 4) return 0;
                info.underlyingPrice = ByteReader.readInt(response, cursor);
                return 4;

            case 80:
                if (endIndex - cursor < 8) return 0;
                info.marketValue = ByteReader.readLong(response, cursor);
                return 8;

            // Unknown types consume nothing, so the cursor stays put for the next type in the
            // list.
            default:
                return 0;
        }
    }

    /** 涨跌, 涨幅 and 振幅 (0.01%) against the previous close, or the settlement price where no close came */
    private static void applyChange(StockInfo info) {
        // preClose is preferred as the base, and settlePrice is used only when preClose is 0.
        // Nothing is computed while the base or lastPrice is still 0, which also avoids dividing
        // by zero.
        int base = info.preClose != 0 ? info.preClose : info.settlePrice;
        if (base != 0 && info.lastPrice != 0) {
            info.change = info.lastPrice - base;
            // The ratio is in units of 0.01%. With base 1000 and lastPrice 1050, change is 50 and
            // changePercent is 50 × 10000 / 1000 = 500, that is 5.00%. The long cast keeps the
            // product from overflowing int.
            info.changePercent = (int) ((long) info.change * 10000 / base);
            // Amplitude uses whatever high and low hold at call time. If those fields come later
            // in the list, they are not yet part of the result.
            info.amplitude = (int) ((long) (info.high - info.low) * 10000 / base);
        }
    }

    // 分时解析中按增量累加的时间，以及分时与K线解析中累加的数值
    private static short runningIndex = 0;
    /**
     * Shared by tick type 22 and K-line type 28. It is reset only at the start of parseTickList
     * and parseRecordSet, so it grows across all records of one call.
     */
    private static long runningTotal = 0;

    /**
     * Checks the width from tickFieldSize first, so the cases below read without their own bound
     * checks. The sizes in tickFieldSize must equal each case's return value.
     */
    private static int applyTickField(byte[] response, int cursor, int endIndex, byte type, TrendInfo info) {

        int size = tickFieldSize(type);
        if (size == 0 || endIndex - cursor < size) {
            return 0;
        }

        switch (type) {

            case 1:
                info.price = ByteReader.readInt(response, cursor);
                return 4;

            case 2:
                info.averagePrice = ByteReader.readInt(response, cursor);
                return 4;

            case 3:
                info.volume = ByteReader.readLong(response, cursor);
                return 8;

            case 4:
                info.amount = ByteReader.readLong(response, cursor);
                return 8;

            case 5:
                info.openInterest = ByteReader.readInt(response, cursor);
                return 4;

            case 6:
                info.bidPrice = ByteReader.readInt(response, cursor);
                return 4;

            case 7:
                info.askPrice = ByteReader.readInt(response, cursor);
                return 4;

            case 8:
                info.bidVolume = ByteReader.readInt(response, cursor);
                return 4;

            case 9:
                info.askVolume = ByteReader.readInt(response, cursor);
                return 4;

            case 10:
                info.preClose = ByteReader.readInt(response, cursor);
                return 4;

            case 14:
                info.highPrice = ByteReader.readInt(response, cursor);
                return 4;

            case 15:
                info.lowPrice = ByteReader.readInt(response, cursor);
                return 4;

            case 16:
                info.openPrice = ByteReader.readInt(response, cursor);
                return 4;

            case 17:
                info.closePrice = ByteReader.readInt(response, cursor);
                return 4;

            case 18:
                info.settlePrice = ByteReader.readInt(response, cursor);
                return 4;

            case 19:
                info.changeRate = ByteReader.readInt(response, cursor);
                return 4;

            case 20:
                info.timeStep = ByteReader.readShort(response, cursor);
                // Each record adds its step to the running time offset. The compound assignment
                // narrows to short, so a total above 32767 wraps. Steps of 60 and 60 give offsets
                // 60 and 120.
                runningIndex += info.timeStep;
                info.timeText = QuoteUtils.formatMinutesSeconds(runningIndex);
                return 2;

            case 24:
                info.positionChange = ByteReader.readLong(response, cursor);
                return 8;

            case 23:
                info.totalAmount = ByteReader.readLong(response, cursor);
                return 8;

            case 22:
                // The wire value is a delta. For deltas 100 and 50, totalVolume becomes 100 and
                // then 150.
                long delta = ByteReader.readLong(response, cursor);
                runningTotal += delta;
                info.totalVolume = runningTotal;
                return 8;

            case 21:
                info.tradeCount = ByteReader.readShort(response, cursor);
                return 2;
        }

        return 0;
    }

    /**
     * Width in bytes of each tick field type, or 0 for a type applyTickField does not handle.
     */
    private static int tickFieldSize(byte type) {
        switch (type) {
            case 3: case 4: case 22: case 23: case 24:
                return 8;
            case 20: case 21:
                return 2;
            case 1: case 2: case 5: case 6: case 7: case 8: case 9: case 10:
            case 14: case 15: case 16: case 17: case 18: case 19:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Width in bytes of each K-line field type, or 0 for a type applyQuoteField does not handle.
     * These widths must match the returns in applyQuoteField.
     */
    private static int quoteFieldSize(byte type) {
        switch (type) {
            case 6: case 16: case 17: case 28:
                return 8;
            case 1: case 2: case 3: case 4: case 5: case 29:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Same pattern as applyTickField: the width is checked once up front, then the case reads and
     * returns that width.
     */
    private static int applyQuoteField(byte[] response, int cursor, int endIndex, byte type, KLineData info) {
        int size = quoteFieldSize(type);
        if (size == 0 || endIndex - cursor < size) {
            return 0;
        }

        switch (type) {

            case 1:
                info.date = ByteReader.readInt(response, cursor);
                return 4;

            case 2:
                info.openPrice = ByteReader.readInt(response, cursor);
                return 4;

            case 3:
                info.highPrice = ByteReader.readInt(response, cursor);
                return 4;

            case 4:
                info.lowPrice = ByteReader.readInt(response, cursor);
                return 4;

            case 5:
                info.closePrice = ByteReader.readInt(response, cursor);
                return 4;

            case 6:
                info.volume = ByteReader.readLong(response, cursor);
                return 8;

            case 16:
                info.amount = ByteReader.readLong(response, cursor);
                return 8;

            case 17:
                info.openInterest = ByteReader.readLong(response, cursor);
                return 8;


            case 28:
                // Type 28 accumulates into the same runningTotal as tick type 22, so totalVolume
                // is the running sum of deltas since parseRecordSet began.
                long delta = ByteReader.readLong(response, cursor);
                runningTotal += delta;
                info.totalVolume = runningTotal;
                return 8;


            case 29:
                info.time = ByteReader.readInt(response, cursor);
                return 4;
        }

        // Reached only for a type that has a width but no case here, which the current tables do
        // not produce.
        return 0;
    }
}
